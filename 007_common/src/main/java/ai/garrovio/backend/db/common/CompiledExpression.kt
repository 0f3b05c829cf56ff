/*
 * Pairs an Expression with two maps of named Expressions and a flag, held together as one
 * immutable value.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Expression

data class CompiledExpression(
    val expression: Expression,
    val aggregations: Map<String, Expression>,
    val targetAggregations: Map<String, Expression>,
    val containsTargetField: Boolean,
) {
    /**
     * Builds a copy of compiled in which only the expression is replaced; compiled.expression is
     * discarded, and both maps and containsTargetField are reused as they stand.
     */
    constructor(expression: Expression, compiled: CompiledExpression) : this(
        expression,
        compiled.aggregations,
        compiled.targetAggregations,
        compiled.containsTargetField
    )
}
