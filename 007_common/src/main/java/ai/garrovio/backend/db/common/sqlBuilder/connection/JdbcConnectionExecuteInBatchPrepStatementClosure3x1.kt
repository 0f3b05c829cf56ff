/*
 * Runs a list of SQL strings as one JDBC batch within the statement framework. prepared fills a
 * plain JDBC statement with every string and wraps the base prepared statement, so that
 * executeUpdate runs the batch and close releases both statements. executeInternal reports the
 * count that executeUpdate returns, no arguments are bound, and appendSQL only renders the query
 * text.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.SqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.statements.Statement
import ai.garrovio.backend.db.common.sqlBuilder.statements.StatementType
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.IntResult

import io.sentry.ISpan

import java.net.SocketException
import java.sql.PreparedStatement

/**
 * Statement that runs the given SQL strings as a single JDBC batch.
 */
class JdbcConnectionExecuteInBatchPrepStatementClosure3x1(type: StatementType, private val jdbc: JdbcConnection, private val sqls: List<String>, private val span: ISpan, tables: List<Table>) : Statement<IntResult>(type, tables) {
  override fun prepared(t: Transaction, sql: String): PreparedStatement {
    // The base statement is built from empty SQL and only handles the calls that are not
    // overridden below.
    val originalStatement = super.prepared(t, "")

    // create statement connect all sqls
    val statement = jdbc.connection.createStatement()
    // Each string is recorded on the span as sql0, sql1 and so on.
    sqls.forEachIndexed { index, item ->
      span.setData("sql$index", item)
      statement.addBatch(item)
    }

    // executeBatch may throw exception
    return object: PreparedStatement by originalStatement {
      override fun close() {
        statement.close()
        originalStatement.close()
      }

      override fun executeUpdate(): Int {
        try {
          statement.executeBatch()
        } catch (e: SocketException) {
          JdbcConnection.logger.info { "SocketException on executeUpdate: ${e.message}" }
          throw e
        }
        // The per-statement counts from the batch are dropped, so the result is 0.
        return 0
      }
    }
  }


  override fun PreparedStatement.executeInternal(t: Transaction): IntResult {
    return IntResult(executeUpdate())
  }


  override fun arguments(db: Database): Iterable<Iterable<SqlArgument>> {
    return emptyList()
  }

  override fun appendSQL(queryBuilder: QueryBuilder) {
    sqls.forEachIndexed { index, sql ->
      if (index > 0) queryBuilder.append('\n')
      queryBuilder.append(sql)
    }
  }
}
