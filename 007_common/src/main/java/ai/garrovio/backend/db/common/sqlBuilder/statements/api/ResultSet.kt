/*
 * Wraps a JDBC result set as an outcome; this class's own name shadows java.sql.ResultSet, so the
 * wrapped type is written fully qualified.
 */
package ai.garrovio.backend.db.common.sqlBuilder.statements.api

@JvmInline
value class ResultSet(
    val value: java.sql.ResultSet,
) : ExecResult
