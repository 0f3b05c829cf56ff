/*
 * Wraps a prebuilt Query as an AppDBStatement and renders it through a QueryBuilder for the given
 * database.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

data class DesignDBRawStatement(
  val query: Query,
) : AppDBStatement {
  override fun toSql(executionDB: Database): String {
    val sqlBuilder = QueryBuilder(executionDB)
    query.appendSQL(sqlBuilder)
    return sqlBuilder.toString()
  }

  /**
   * Never flagged, so the executor's column filter always keeps raw statements.
   */
  override val columnsSizeError: Boolean = false
}
