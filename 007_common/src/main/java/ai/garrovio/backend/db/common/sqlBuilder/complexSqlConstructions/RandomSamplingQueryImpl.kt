/*
 * Bundles the main query with an optional prior query and an optional cleanup SQL statement. Both
 * of the optional parts default to null.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Query

internal data class RandomSamplingQueryImpl(
    val mainQuery: Query,
    val priorQuery: Query? = null,
    val cleanUpStmt: String? = null
)
