/*
 * Runs a list of executors in one database transaction under the external query timeout. SQL
 * failures are returned as the second element of the pair instead of being thrown. invoke checks
 * the database, opens a transaction nested in an optional outer one, runs the work, and sorts
 * failures by type and by the ignoreErrors flag. A finally block then closes the statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val connector: Connector,
    private val executors: List<Any>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // A closed database yields (null, null), the same pair an ignored failure gives, so
        // callers cannot tell a skipped run from a swallowed error.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        } else {
            // repetitions must hold a value here, since !! throws on null.
            logger.debug(DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))
        }
        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        try {
            // A timeout raises TimeoutCancellationException, which is not an SQLException, so it
            // reaches the second catch.
            val result = withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x3(transaction, name, connector, executors)
            )
            return Pair(result, null)
        } catch (sqlFailure: SQLException) {
            if (ignoreErrors) {
                return Pair(null, null)
            } else {
                // A failure whose cause is a BatchUpdateException is logged at info; other SQL
                // errors are logged at warn with a retry message.
                if (sqlFailure.cause is BatchUpdateException) {
                    logger.info(sqlFailure, ExecutorsTransactionBatchUpdateFailureLog(name, sqlFailure))
                } else {
                    logger.warn(sqlFailure, ExecutorsTransactionRetryLog(name, sqlFailure))
                }
                return Pair(null, sqlFailure)
            }
        } catch (other: Exception) {
            if (ignoreErrors) {
                return Pair(null, null)
            } else {
                logger.error(other, DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x14(name, other))
                throw other
            }
        } finally {
            // Without an outer transaction the connection is closed too; with one, only the
            // statements are closed and the connection stays open.
            if (outerTransaction == null) {
                logger.debug(DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x4(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(ExecutorsTransactionSuccessClosingStatementsLog(name))
                transaction.closeStatements()
            }
        }
    }
}
