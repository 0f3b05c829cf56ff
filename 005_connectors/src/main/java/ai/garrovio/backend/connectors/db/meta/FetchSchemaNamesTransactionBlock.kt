/*
 * Runs one attempt to fetch schema names inside a new transaction limited by an external query
 * timeout. It returns a pair of result and exception, so the caller can decide whether to retry,
 * instead of throwing SQL failures. A closed database gives two nulls and opens no transaction.
 * The repetitions reference is only read here, for logging; the caller owns and increments it.
 * After each attempt, the statements are closed, and the connection is closed too when no outer
 * transaction was given.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class FetchSchemaNamesTransactionBlock(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val dbName: String) : suspend (CoroutineScope) -> Pair<List<String>?, Exception?> {
    /**
     * Outcomes are (names, null) on success, (null, null) for a closed database or an ignored
     * error, and (null, e) for an SQLException; other exceptions are rethrown unless ignoreErrors
     * is set.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Pair<List<String>?, Exception?> {
        val transaction = when {
            //database alrady closed
            db.isClosed -> {
                logger.warn(PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x1(name))
                // This return comes before the try, so the finally block never tries to close a
                // transaction that was not opened.
                return Pair(null, null)
            }
            else -> {
                // Reading repetitions with !! throws if the caller stored null in it.
                logger.debug(PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x2(name, repetitions.get()!!))
                db.newTransaction(name, readOnly, outerTransaction)
            }
        }
        try {
            // If the timeout expires, withTimeout throws a cancellation exception; it is not an
            // SQLException, so the general Exception branch logs it and rethrows it.
            val schemaNames = withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(transaction, name, dbName),
            )
            return schemaNames to null
        } catch (e: SQLException) {
            when {
                //ignore sqlExceptions
                ignoreErrors -> return null to null
            }

            // Both branches return the same pair and differ only in log level; the caller checks
            // the same cause to decide whether to retry.
            return when (e.cause) {
                is BatchUpdateException -> {
                    logger.info(e, PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x8(name, e))
                    null to e
                }
                else -> {
                    logger.warn(e, PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x9(name, e))
                    null to e
                }
            }
        } catch (e: Exception) {
            when {
                ignoreErrors -> return null to null
                else -> {
                    logger.error(e, PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x14(name, e))
                    throw e
                }
            }
        } finally {
            // An outer transaction keeps ownership of its connection, so only statements are
            // closed; otherwise this attempt owns the connection and closes it.
            when (outerTransaction) {
                //no outer transaction: close statements and connection
                null -> {
                    logger.debug(PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x4(name))
                    transaction.closeStatementsAndConnection()
                }
                //close statements only
                else -> {
                    logger.debug(PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x5(name))
                    transaction.closeStatements()
                }
            }
        }
    }


}
