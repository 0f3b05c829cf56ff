package ai.garrovio.backend.db.common.sqlBuilder

/**
 * Represents a `CASE WHEN $cond THEN $result` clause.
 */
data class Case(val cond: Expression, val result: Expression)
