/*
 * Shared defaults: wrap a plain SQL expression as compiled with empty maps, and an empty
 * aggregation config.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Expression

fun Expression.toCompiled(containsTargetField: Boolean = false): CompiledExpression =
    CompiledExpression(this, emptyMap(), emptyMap(), containsTargetField)

val emptyConfig: AggregationConfig = AggregationConfig(null, emptyList(), false)
