/*
 * Implements a suspending closure that reads every row of one table in its own transaction and
 * reports the outcome as a rows-or-error pair. It checks the database first, then opens a
 * transaction with the given outer one and applies the flow's time zone. It reads and commits the
 * rows within a fixed timeout and releases the transaction's resources on every path. SQL errors
 * are logged and returned; other errors are logged and rethrown.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Reads all rows of [table] in a new transaction named [name].
 *
 * If [outerTransaction] is null, statements and connection are closed afterwards, otherwise only the statements.
 *
 * Returns the rows, or the [SQLException] that made the query fail. With [ignoreErrors] a failure yields two nulls.
 */
internal class RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1(
  private val name: String,
  private val repetitions: AtomicReference<Int?>,
  private val db: Database,
  private val outerTransaction: Transaction?,
  private val readOnly: Boolean,
  private val ignoreErrors: Boolean,
  private val dbInlined: Database,
  private val graph: CompiledGraph,
  private val table: Table
) : suspend (CoroutineScope) -> Pair<List<ResultRow>?, Exception?> {
  override suspend fun invoke(scope: CoroutineScope): Pair<List<ResultRow>?, Exception?> {
    // A closed database returns two nulls before any transaction is opened, the same result an
    // ignored failure gives.
    if (db.isClosed) {
      logger.warn(RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x1(name))
      return Pair(null, null)
    } else {
      // repetitions must hold a value here; a null makes the !! throw before a transaction is
      // opened.
      logger.debug(
        RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x2(
          name,
          repetitions.get()!!
        )
      )
      val transaction: Transaction = db.newTransaction(name, readOnly, outerTransaction)
      try {
        // Commit runs inside the timeout, so reading and committing share one limit; a timeout
        // throws a cancellation exception, not an SQLException, so it reaches the generic catch
        // below.
        return withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
          // The time zone from the graph's flow settings is set on this transaction before the
          // select runs.
          dbInlined.setTimezone(transaction, graph.flowSettings.dateTime().timeZone)
          table
            .selectAll()
            .notForUpdate()
            .asList(transaction).also {
              transaction.commit()
              logger.debug(RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x3x1(name))
            }
        }.let { Pair(it, null) }
      } catch (e: SQLException) {
        if (ignoreErrors) {
          return Pair(null, null)
        }
        // Only the log level depends on the cause: a wrapped BatchUpdateException logs at info,
        // any other cause at warn.
        when (e.cause) {
          is BatchUpdateException -> logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
          else -> logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
        }
        return Pair(null, e)
      } catch (e: Exception) {
        if (ignoreErrors) {
          return Pair(null, null)
        }
        // Non-SQL failures are logged and rethrown, and the finally block below still closes the
        // transaction.
        logger.error(e, RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x14(name, e))
        throw e
      } finally {
        // Runs after every return or throw from the try, so the transaction opened above is always
        // released.
        if (outerTransaction == null) {
          logger.debug { "SQLTransaction($name): close statements and connection" }
          transaction.closeStatementsAndConnection()
        } else {
          logger.debug { "SQLTransaction($name): close statements" }
          transaction.closeStatements()
        }
      }
    }
  }
}
