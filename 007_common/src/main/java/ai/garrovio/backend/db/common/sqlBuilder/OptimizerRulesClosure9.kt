/*
 * Lets an Optimizer's constantPropagation be stored or passed wherever an Expression-to-Expression
 * function is expected.
 */
package ai.garrovio.backend.db.common.sqlBuilder

internal class OptimizerRulesClosure9(private val receiver: Optimizer) : (Expression) -> Expression {
    override fun invoke(expression: Expression): Expression = receiver.constantPropagation(expression)
}
