/*
 * Runs one attempt of a SQL runtime executor inside a new transaction, optionally nested in an
 * outer one, and reports the outcome as a pair instead of throwing on SQL errors. The closure
 * checks that the database is open, prepares the environment, executes and commits under one
 * timeout. SQL failures come back as the second pair element so a caller can retry, and other
 * exceptions are rethrown unless errors are ignored. Cleanup closes statements every time, and
 * closes the connection only when this transaction owns it.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.DefaultExecutionContext
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeExecutor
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

/**
 * Executes the imports and artefacts request on the connected database using a new [Transaction].
 */
class DBRuntimeExecutorJobRunExecuteImportsAndArtefactsInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val prepareEnvironment: (Transaction) -> Unit,
    private val connector: Connector,
    private val importsAndArtefacts: SQLRuntimeExecutor,
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // The count must be set before invoking, because `!!` throws NullPointerException on null;
        // it is used here only for logging.
        val repetitionCount = repetitions.get()!!
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorJobRunExecuteImportsAndArtefactsInlinedTransactionDefaultClosure1x1(name))
            // A closed database yields (null, null), the same as an ignored error, so the caller
            // sees neither success nor a retryable exception.
            return null to null
        }
        logger.debug(DBRuntimeExecutorJobRunExecuteImportsAndArtefactsInlinedTransactionDefaultClosure1x2(name, repetitionCount))
        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        return try {
            try {
                // Preparation, execution and commit share one timeout; on expiry kotlinx throws
                // TimeoutCancellationException, which reaches the generic Exception branch below.
                withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                    prepareEnvironment(transaction)
                    val runtime = DefaultExecutionContext(transaction, connector.batchSQLExecution)
                    importsAndArtefacts.execute(runtime)
                    transaction.commit()
                    logger.debug(DBRuntimeExecutorJobRunExecuteImportsAndArtefactsInlinedTransactionDefaultClosure1x3x1(name))
                }
                Unit to null
            } catch (exception: SQLException) {
                if (ignoreErrors) null to null
                else {
                    // A BatchUpdateException cause is logged at info level and anything else as a
                    // warning; either way the exception is returned, not thrown.
                    if (exception.cause != null && exception.cause is BatchUpdateException) {
                        logger.info(exception) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${exception.message}" }
                    } else {
                        logger.warn(exception) { "SQLTransaction($name) failed, retry: ${exception.message}" }
                    }
                    null to exception
                }
            } catch (exception: Exception) {
                if (ignoreErrors) null to null
                else {
                    logger.error(exception, DBRuntimeExecutorJobRunExecuteImportsAndArtefactsInlinedTransactionDefaultClosure1x14(name, exception))
                    throw exception
                }
            }
        } finally {
            // Without an outer transaction this one owns its connection and closes it; a nested
            // one leaves the shared connection open for the outer transaction.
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
