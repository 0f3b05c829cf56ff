/*
 * Exposes the bound Optimizer's optimizeIsNull as a plain function value over Expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

internal class OptimizerRulesClosure5(private val receiver: Optimizer) : (Expression) -> Expression {
    override fun invoke(expression: Expression): Expression = receiver.optimizeIsNull(expression)
}
