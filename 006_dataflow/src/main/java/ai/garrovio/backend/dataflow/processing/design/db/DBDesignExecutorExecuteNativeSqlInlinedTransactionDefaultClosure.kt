/*
 * Runs one native SQL node query as a suspending function inside a new transaction, which may be
 * nested in an outer one. invoke opens the transaction and runs the query work from the 1x3
 * closure under the external query timeout. It turns each outcome into a result/exception pair or
 * rethrows it. Every path after the transaction is opened passes through closeTransaction before
 * returning or throwing. Log texts are handed over as () -> Any builders, so they are only built
 * if the logger uses them.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.CustomQuery
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure(
  private val name: String,
  private val repetitions: AtomicReference<Int?>,
  private val db: Database,
  private val outerTransaction: Transaction?,
  private val readOnly: Boolean,
  private val ignoreErrors: Boolean,
  private val node: DeclaredNativeSQLNode,
  private val json: Json,
  private val executionDb: Database,
  private val nodeTable: Table,
  private val query: CustomQuery
) : suspend (CoroutineScope) -> Pair<ExecResult?, Exception?> {

  /**
   * @return a pair of optional exec result and the SQL exception if any
   */
  override suspend fun invoke(scope: CoroutineScope): Pair<ExecResult?, Exception?> {
    // The repetitions reference must hold a non-null value here, or the !! throws
    // NullPointerException before any transaction is opened.
    val repetitionCount = repetitions.get()!!
    // A closed database returns (null, null), the same pair an ignored error produces.
    if (db.isClosed) {
      logger.warn(DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x1(name))
      return Pair(null, null)
    }
    logger.debug(DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x2(name, repetitionCount))
    val transaction = db.newTransaction(name, readOnly, outerTransaction)
    // messages for closing the transaction once the request has finished normally
    var closeAllMessage: () -> Any
    var closeStatementsMessage: () -> Any
    val pair: Pair<ExecResult?, Exception?> = try {
      try {
        // On timeout this throws TimeoutCancellationException, which is not an SQLException, so it
        // falls to the generic Exception branch below.
        val result = withTimeout(
          GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
          DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x3(
            transaction, name, node, json, executionDb, nodeTable, query
          )
        )
        closeAllMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x4(name)
        closeStatementsMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x5(name)
        Pair(result, null)
      } catch (e: SQLException) {
        // With ignoreErrors set, the failure is swallowed and reported as (null, null), with no
        // log entry.
        if (ignoreErrors) {
          closeAllMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x6(name)
          closeStatementsMessage = { "SQLTransaction($name): close statements" }
          Pair(null, null)
        } else {
          // Batch update failures are logged at info level and others at warn; either way the
          // exception is returned in the pair, not thrown.
          if (e.cause is BatchUpdateException) {
            logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
          } else {
            logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
          }
          closeAllMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x10(name)
          closeStatementsMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x11(name)
          Pair(null, e)
        }
      } catch (e: Exception) {
        // Non-SQL failures, including timeouts, are rethrown unless ignoreErrors is set, and the
        // outer catch then closes the transaction.
        if (!ignoreErrors) {
          logger.error(e, DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x14(name, e))
          throw e
        }
        closeAllMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x12(name)
        closeStatementsMessage = DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x13(name)
        Pair(null, null)
      }
    } catch (e: Throwable) {
      closeTransaction(
        transaction,
        outerTransaction,
        DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x15(name),
        DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x16(name)
      )
      throw e
    }
    // Closes the transaction with the messages chosen by whichever branch produced the pair.
    closeTransaction(transaction, outerTransaction, closeAllMessage, closeStatementsMessage)
    return pair
  }
}

private fun closeTransaction(
  transaction: Transaction,
  outerTransaction: Transaction?,
  closeAllMessage: () -> Any,
  closeStatementsMessage: () -> Any
) {
  // Without an outer transaction, this one closes both its statements and its connection. A nested
  // one closes only its statements and leaves the connection open for the outer transaction.
  if (outerTransaction == null) {
    logger.debug(closeAllMessage)
    transaction.closeStatementsAndConnection()
  } else {
    logger.debug(closeStatementsMessage)
    transaction.closeStatements()
  }
}
