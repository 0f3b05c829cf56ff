/*
 * An AppDBStatement that inserts the rows of a query into a target table. Its SQL comes from
 * DBDesignQueries' insert extension on the table. columnsSizeError is computed once at
 * construction and logs an error when the table needs more columns than the query supplies.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import io.github.oshai.kotlinlogging.KotlinLogging

data class DesignDBInsertStatement(
  val tableTo: Table,
  val insertQuery: Query,
) : AppDBStatement {

  override fun toSql(executionDB: Database): String {
    return with(DBDesignQueries) {
      tableTo.insert(executionDB, insertQuery)
    }
  }

  /**
   * This is computed eagerly, so the error is logged as soon as the statement is built, even if it
   * is never rendered.
   */
  override val columnsSizeError: Boolean =
    run {
      val toInsertColumns = tableTo.filterOutIdColumns()
      // Counts the table's non-id columns minus one. For example, five non-id columns give 4, so a
      // query with 3 fields is flagged while 4 or more pass.
      val toInsertColumnsSize = toInsertColumns.size - 1
      val queryColumns = insertQuery.fieldSet.fields
      val queryColumnsSize = queryColumns.size
      // Only a shortfall is flagged; extra query fields are not.
      if (toInsertColumnsSize > queryColumnsSize) {
        logger.error(IllegalStateException("InsertStatement has different columns size")) {
          "InsertStatement has different columns size: " +
                  "to insert columns size: $toInsertColumnsSize, query columns size: $queryColumnsSize\n" +
                  "Destination Columns: ${toInsertColumns.map { it.logicalName }}\n" +
                  "Insert Columns: ${queryColumns.map { (it as? Column)?.logicalName ?: it }}"
        }
        true
      } else false
    }


  companion object {
    private val logger = KotlinLogging.logger {}
  }
}
