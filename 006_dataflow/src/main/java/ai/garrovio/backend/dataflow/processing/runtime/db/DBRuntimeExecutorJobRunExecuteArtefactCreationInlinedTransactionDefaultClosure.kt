/*
 * Runs one named transaction under the external DB query timeout and returns a pair of result and
 * exception. invoke reads the repetition count, does nothing if the database is closed, and
 * otherwise opens a transaction nested in the optional outer one. It then runs the timed block
 * built from the transaction, name and inserts. Every exit closes the transaction: its statements
 * and connection when there is no outer transaction, otherwise only its statements. SQL errors are
 * dropped or returned, other exceptions are dropped or rethrown depending on ignoreErrors, and any
 * other throwable is rethrown after closing.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem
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
 * Runs the artefact inserts in a transaction. The result carries the SQLException
 * that was handled (and not ignored), if any.
 */
class DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val inserts: List<SQLRuntimeItem>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // The reference must hold a value; a null throws here, before any transaction is opened.
        val repetitionCount = repetitions.get()!!
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x1(name))
            // A closed database gives (null, null), the same pair as an ignored error, so the pair
            // alone cannot tell the two apart.
            return Pair(null, null)
        } else {
            logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x2(name, repetitionCount))
            val transaction = db.newTransaction(name, readOnly, outerTransaction)
            val result = try {
                // withTimeout reports expiry with TimeoutCancellationException, which is not an
                // SQLException, so a timeout lands in the Exception branch below.
                withTimeout(
                    GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                    DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x3(transaction, name, inserts)
                )
            } catch (ee: SQLException) {
                // With ignoreErrors the SQL failure is not logged at info or warn and not
                // returned; the result is (null, null).
                if (ignoreErrors) {
                    if (outerTransaction == null) {
                        logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x6(name))
                        transaction.closeStatementsAndConnection()
                    } else {
                        logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x7(name))
                        transaction.closeStatements()
                    }
                    return Pair(null, null)
                }
                try {
                    // A BatchUpdateException cause lowers the log level to info.
                    if (ee.cause is BatchUpdateException) {
                        logger.info(ee, DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x8(name, ee))
                    } else {
                        logger.warn(ee, DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x9(name, ee))
                    }
                } catch (e: Throwable) {
                    closeAfterAbort(transaction)
                    throw e
                }
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x10(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x11(name))
                    transaction.closeStatements()
                }
                // Only this path returns a non-null exception: a handled SQL failure when errors
                // are not ignored.
                return Pair(null, ee)
            } catch (ee: Exception) {
                if (!ignoreErrors) {
                    try {
                        logger.error(ee, DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x14(name, ee))
                    } finally {
                        closeAfterAbort(transaction)
                    }
                    throw ee
                }
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x12(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x13(name))
                    transaction.closeStatements()
                }
                return Pair(null, null)
            } catch (e: Throwable) {
                closeAfterAbort(transaction)
                throw e
            }
            // Reached only when the timed block returned normally; its result goes back as the
            // first element with no exception.
            if (outerTransaction == null) {
                logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x4(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x5(name))
                transaction.closeStatements()
            }
            return Pair(result, null)
        }
    }

    // Closes the transaction before a throwable leaves this closure
    private fun closeAfterAbort(transaction: Transaction) {
        // Keeps the connection open when an outer transaction exists, as every other exit does.
        if (outerTransaction == null) {
            logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x15(name))
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x16(name))
            transaction.closeStatements()
        }
    }
}
