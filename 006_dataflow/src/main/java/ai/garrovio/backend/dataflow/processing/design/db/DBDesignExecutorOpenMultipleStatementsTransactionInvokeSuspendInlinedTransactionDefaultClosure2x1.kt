/*
 * Runs a list of design queries in one database transaction under a timeout, and reports the
 * outcome as a pair of result and SQL exception. ExecuteStatementsBlock does the statement work.
 * This class checks for a closed database, sorts failures by ignoreErrors and closes resources.
 * SQL failures come back in the pair's second slot and other exceptions are rethrown. With
 * ignoreErrors set, any failure inside the try yields (null, null).
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val setTZ: String?,
    private val designQueries: ArrayList<String>
) : suspend (CoroutineScope) -> Pair<Any?, Exception?> {
    /** runs the design queries in one transaction; returns the result and the SQL failure, if any */
    override suspend fun invoke(scope: CoroutineScope): Pair<Any?, Exception?> {
        // A closed database yields (null, null) without opening a transaction, the same pair an
        // ignored error gives.
        if (db.isClosed) {
            logger.warn(DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x1(name))
            return null to null
        }
        // repetitions must hold a value here; the !! throws before any transaction exists, outside
        // the try.
        logger.debug(DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x2(name, repetitions.get()!!))
        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        try {
            // On timeout, withTimeout throws a cancellation exception, which is not an
            // SQLException and so lands in the generic catch below.
            val result = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                ExecuteStatementsBlock(
                    transaction = transaction,
                    name = name,
                    setTZ = setTZ,
                    designQueries = designQueries
                ).run()
            }
            return result to null
        } catch (e: SQLException) {
            if (ignoreErrors) {
                return null to null
            }
            // batch update failures are only logged at info level
            if (e.cause is BatchUpdateException)
                logger.info(e, BatchUpdateFailureInfo(name, e))
            else logger.warn(e, SQLFailureRetryWarning(name, e))
            return null to e
        } catch (e: Exception) {
            // Non-SQL failures, including timeouts and an empty query list, propagate unless
            // errors are ignored.
            if (!ignoreErrors) {
                logger.error(e, DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x14(name, e))
                throw e
            }
            return null to null
        } finally {
            // Runs on every exit path. Without an outer transaction this call owns the connection
            // and closes it. Otherwise only its statements are closed and the connection is left
            // open.
            if (outerTransaction == null) {
                logger.debug(CloseStatementsAndConnectionLog(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(CloseStatementsLog(name))
                transaction.closeStatements()
            }
        }
    }
}
