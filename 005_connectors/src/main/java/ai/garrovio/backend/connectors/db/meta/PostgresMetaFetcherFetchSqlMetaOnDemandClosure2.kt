/*
 * Runs one SQL string against the connector's database in a read-only transaction and returns the
 * resulting SqlMeta. invoke loops over runTransaction, which reports each attempt as a
 * result/exception pair instead of throwing SQLExceptions. invoke then either returns the result,
 * retries the attempt or aborts. The transaction is released in a finally block after every
 * attempt.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.IgnoreSQLException
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class PostgresMetaFetcherFetchSqlMetaOnDemandClosure2(
  private val connector: Connector,
  private val sql: String
) : suspend () -> SqlMeta {
  /**
   * name labels the transaction in log and error messages; readOnly and outerTransaction are
   * passed to newTransaction.
   */
  protected open val name = "PostgresSqlMeta"
  protected open val readOnly = true
  protected open val ignoreErrors = false
  protected open val outerTransaction: Transaction? = null


  override suspend fun invoke(): SqlMeta {
    val database = connector.db
    var repetitions = 0
    while (true) {
      // NonCancellable keeps an attempt and its cleanup running even if the calling coroutine is
      // cancelled.
      val (result, ex) = withContext(NonCancellable) { runTransaction(database, repetitions) }
      if (ex == null) {
        if (result == null && ignoreErrors) throw IgnoreSQLException("Catch this error in development, no exception or result")
        @Suppress("UNCHECKED_CAST")
        return result as SqlMeta
      }
      // batch update failures are not retried
      val exception = if (ex.cause is BatchUpdateException) ex else {
        // Each non-batch failure adds one repetition. After the first and second the loop retries;
        // after the third, repetitions is 3 and control falls through to the abort, so there are
        // three attempts in all.
        repetitions++
        if (repetitions < 3) continue
        ex
      }
      logger.error(exception) { "SQLTransaction($name) failed ${repetitions + 1} times without success, abort" }
      throw IllegalStateException("SQLTransaction($name) failed ${repetitions + 1} times without success, abort", exception)
    }
  }

  private suspend fun runTransaction(db: Database, repetitions: Int): Pair<SqlMeta?, Exception?> {
    // A closed database returns neither a result nor an exception, so invoke takes the success
    // branch with a null result.
    if (db.isClosed) {
      logger.warn(PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x1(name))
      return Pair(null, null)
    }
    logger.debug(PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x2(name, repetitions))

    val transaction = db.newTransaction(name, readOnly, outerTransaction)
    try {
      return try {
        // Whatever the block given to withTimeout returns becomes the result, and the block is
        // stopped once EXTERNAL_DB_QUERY_TIMEOUT is exceeded.
        val resultValue = withTimeout(
          GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
          PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x3(transaction, name, sql)
        )
        Pair(resultValue, null)
      } catch (ex: SQLException) {
        if (ignoreErrors) {
          Pair(null, null)
        } else {
          // check for BatchUpdateException
          if (ex.cause is BatchUpdateException) {
            logger.info(ex, PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x8(name, ex))
          } else {
            logger.warn(ex, PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x9(name, ex))
          }
          Pair(null, ex)
        }
      } catch (ex: Exception) {
        if (!ignoreErrors) {
          logger.error(ex, PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x14(name, ex))
          throw ex
        } else {
          Pair(null, null)
        }
      }
    } finally {
      // Without an outer transaction, this transaction owns its connection and closes it;
      // otherwise only its statements are closed.
      if (outerTransaction == null) {
        logger.debug(PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x4(name))
        transaction.closeStatementsAndConnection()
      } else {
        logger.debug(PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x5(name))
        transaction.closeStatements()
      }
    }
  }

}
