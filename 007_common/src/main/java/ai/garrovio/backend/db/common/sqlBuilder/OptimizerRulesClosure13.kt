/*
 * Wraps one Optimizer so its optimizeFilters rewrite can be passed around as an
 * Expression-to-Expression function.
 */
package ai.garrovio.backend.db.common.sqlBuilder

internal class OptimizerRulesClosure13(private val receiver: Optimizer) : (Expression) -> Expression {
    override fun invoke(expression: Expression): Expression = receiver.optimizeFilters(expression)
}
