/*
 * Runs one transaction for an external sample insert under a timeout and turns the outcome into a
 * (result, exception) pair. A call checks the database, logs the attempt count and opens a
 * transaction, nested in the outer one when given. It then runs the insert block under the
 * external query timeout. On every path it closes the transaction's statements before returning or
 * rethrowing, and it also closes the connection only when there is no outer transaction. A closed
 * database yields (null, null) and opens nothing.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.graph.settings.flow.FlowSettings

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Runs the external sample insert inside its own SQL transaction.
 * Every exit path closes the statements (and the connection when there is no outer transaction).
 */
class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val executionDb: Database,
    private val flowSettings: FlowSettings,
    private val destinationTable: Table,
    private val values: List<ResultRow>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // Nothing has been opened yet, so this early exit needs no cleanup.
        if (db.isClosed) {
            logger.warn(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x1(name))
            return Pair(null, null)
        }
        // The attempt count must be set by this point; if it is null, !! throws before any
        // transaction exists.
        logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x2(name, repetitions.get()!!))

        // When an outer transaction is passed on here, every cleanup branch below closes only
        // statements and leaves the connection open.
        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        val pair: Pair<Unit?, Exception?> = try {
            // A timeout throws TimeoutCancellationException, which is not an SQLException, so it
            // goes to the Exception branch: (null, null) when errors are ignored, otherwise logged
            // and rethrown.
            withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x3(
                    transaction, name, executionDb, flowSettings, destinationTable, values
                )
            ) to null
        } catch (e: SQLException) {
            // With ignoreErrors an SQL failure is swallowed entirely, giving (null, null) rather
            // than returning the exception.
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug(TransactionCloseStatementsAndConnectionMessage(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(TransactionCloseStatementsMessage(name))
                    transaction.closeStatements()
                }
                return null to null
            }
            // A batch update failure is logged at info as final and any other SQL error is logged
            // at warn as a retry; in both cases the exception comes back as the second element.
            val failure: Pair<Unit?, Exception?> = try {
                if (e.cause is BatchUpdateException)
                    logger.info(e, TransactionFailedMessage(name, e))
                else
                    logger.warn(e, TransactionRetryMessage(name, e))
                null to e
            } catch (t: Throwable) {
                if (outerTransaction == null) {
                    logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x15(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x16(name))
                    transaction.closeStatements()
                }
                throw t
            }
            if (outerTransaction == null) {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x10(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x11(name))
                transaction.closeStatements()
            }
            return failure
        } catch (e: Exception) {
            val failure: Pair<Unit?, Exception?> = try {
                // Without ignoreErrors, the rethrow here is caught just below, so cleanup runs and
                // the error propagates; the code after this try is reached only with ignoreErrors.
                if (!ignoreErrors) {
                    logger.error(e, SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x14(name, e))
                    throw e
                }
                null to null
            } catch (t: Throwable) {
                if (outerTransaction == null) {
                    logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x15(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x16(name))
                    transaction.closeStatements()
                }
                throw t
            }
            if (outerTransaction == null) {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x12(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x13(name))
                transaction.closeStatements()
            }
            return failure
        } catch (e: Throwable) {
            if (outerTransaction == null) {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x15(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x16(name))
                transaction.closeStatements()
            }
            throw e
        }
        // Success path: the block's result goes back with a null exception once cleanup is done.
        if (outerTransaction == null) {
            logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x4(name))
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x5(name))
            transaction.closeStatements()
        }
        return pair
    }
}
