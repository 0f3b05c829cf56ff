/*
 * Adapts one Optimizer instance's optimizeCaseConversionExpressions rewrite into a function object
 * that takes and returns an Expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

internal class OptimizerRulesClosure8(private val receiver: Optimizer) : (Expression) -> Expression {
    override fun invoke(expression: Expression): Expression = receiver.optimizeCaseConversionExpressions(expression)
}
