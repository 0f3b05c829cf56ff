/*
 * Bundles an optional filter Expression, a list of OrderByExpr terms and the enforceAggregation
 * flag into one immutable value.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr

data class AggregationConfig(
    val filter: Expression?,
    val orderBy: List<OrderByExpr>,
    val enforceAggregation: Boolean,
)
