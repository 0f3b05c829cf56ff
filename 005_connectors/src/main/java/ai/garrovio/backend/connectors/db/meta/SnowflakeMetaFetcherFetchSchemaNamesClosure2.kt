/*
 * Fetches the schema names of one database through the connector's db, running the query inside a
 * transaction that is retried on SQL failures. Each attempt opens a transaction, runs the query
 * object under the external-database timeout, closes the transaction on every exit path and hands
 * back a pair of result and SQLException. The loop in invoke reads that pair: with no exception it
 * returns the result, a SQLException leads to another attempt up to a limit, and any other
 * exception propagates at once. Log messages come from small message objects that receive the
 * transaction name and, where relevant, the attempt count or exception.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.IgnoreSQLException
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Fetches the names of existing schemas in the database, retrying the transaction on failure.
 */
internal class SnowflakeMetaFetcherFetchSchemaNamesClosure2(
    private val connector: Connector,
    private val dbName: String,
) : suspend () -> List<String> {
    /**
     * Attempts share repetitions and savedException across loop iterations; the loop ends only by
     * returning or by throwing.
     */
    override suspend fun invoke(): List<String> {
        val db = connector.db
        val name = "SnowflakeFetchSchemaNames"
        // With outerTransaction null, each attempt owns its transaction and closes its connection
        // as well as its statements.
        val outerTransaction: Transaction? = null
        val readOnly = false
        val ignoreErrors = false
        // Counts failed attempts whose SQLException is not caused by a BatchUpdateException; it
        // also appears in each attempt's debug log and in the final abort message.
        var repetitions = 0
        var savedException: Exception? = null
        while (true) {
            // Each attempt runs non-cancellable so the transaction is always closed
            val (result, exception) = withContext(NonCancellable) {
                // A closed database skips the attempt with a warning and yields neither result nor
                // exception, which sends the loop to its return branch.
                if (db.isClosed) {
                    logger.warn(SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x1(name))
                    return@withContext Pair<List<String>?, Exception?>(null, null)
                }
                logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x2(name, repetitions))
                // A new transaction per attempt, so a retry never reuses statements from a failed
                // one.
                val transaction = db.newTransaction(name, readOnly, outerTransaction)
                val queryResult = try {
                    // The query object gets the transaction, name, connector and database name.
                    // Exceeding EXTERNAL_DB_QUERY_TIMEOUT throws a TimeoutCancellationException,
                    // which the Exception branch below logs, closes and rethrows, so timeouts are
                    // not retried.
                    withTimeout(
                        GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                        SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
                            transaction,
                            name,
                            connector,
                            dbName,
                        ),
                    )
                } catch (e: SQLException) {
                    // With ignoreErrors set, a SQLException is swallowed: the transaction is
                    // closed and the attempt reports neither result nor exception.
                    if (ignoreErrors) {
                        if (outerTransaction == null) {
                            logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x6(name))
                            transaction.closeStatementsAndConnection()
                        } else {
                            logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x7(name))
                            transaction.closeStatements()
                        }
                        return@withContext Pair<List<String>?, Exception?>(null, null)
                    }
                    try {
                        // A SQLException caused by a BatchUpdateException is logged at info level
                        // and any other at warn level; the loop below also aborts on the batch
                        // case instead of retrying.
                        if (e.cause is BatchUpdateException) {
                            logger.info(e, SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x8(name, e))
                        } else {
                            logger.warn(e, SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x9(name, e))
                        }
                    } catch (t: Throwable) {
                        // If logging itself throws, the transaction is still closed before that
                        // throwable propagates.
                        if (outerTransaction == null) {
                            logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x15(name))
                            transaction.closeStatementsAndConnection()
                        } else {
                            logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x16(name))
                            transaction.closeStatements()
                        }
                        throw t
                    }
                    // Only SQLExceptions are handed back as the pair's exception, after closing;
                    // this is the only path that makes the loop retry.
                    if (outerTransaction == null) {
                        logger.debug(SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x10(name))
                        transaction.closeStatementsAndConnection()
                    } else {
                        logger.debug(SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x11(name))
                        transaction.closeStatements()
                    }
                    return@withContext Pair<List<String>?, Exception?>(null, e)
                } catch (e: Exception) {
                    // Any other Exception is logged at error level and rethrown after the finally
                    // block closes the transaction, so it is never retried.
                    if (!ignoreErrors) {
                        try {
                            logger.error(e, SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x14(name, e))
                        } finally {
                            if (outerTransaction == null) {
                                logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x15(name))
                                transaction.closeStatementsAndConnection()
                            } else {
                                logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x16(name))
                                transaction.closeStatements()
                            }
                        }
                        throw e
                    }
                    if (outerTransaction == null) {
                        logger.debug(SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x12(name))
                        transaction.closeStatementsAndConnection()
                    } else {
                        logger.debug(SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x13(name))
                        transaction.closeStatements()
                    }
                    return@withContext Pair<List<String>?, Exception?>(null, null)
                } catch (t: Throwable) {
                    if (outerTransaction == null) {
                        logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x15(name))
                        transaction.closeStatementsAndConnection()
                    } else {
                        logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x16(name))
                        transaction.closeStatements()
                    }
                    throw t
                }
                // On success the transaction is closed before the result leaves the
                // non-cancellable block; without an outer transaction that includes the
                // connection.
                if (outerTransaction == null) {
                    logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x4(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x5(name))
                    transaction.closeStatements()
                }
                Pair<List<String>?, Exception?>(queryResult, null)
            }
            // No exception means a success or a skipped attempt; a null result combined with
            // ignoreErrors raises IgnoreSQLException.
            if (exception == null) {
                if (result == null && ignoreErrors) {
                    throw IgnoreSQLException("Catch this error in development, no exception or result")
                }
                return result as List<String>
            }
            // Example: SQLExceptions on three attempts raise repetitions to 1, 2 and 3; the first
            // two continue and the third falls through to the abort. A BatchUpdateException cause
            // aborts on the attempt where it occurs without counting, so a batch failure on the
            // first attempt reports repetitions + 1 = 1.
            if (exception.cause is BatchUpdateException) {
                savedException = exception
            } else {
                savedException = exception
                repetitions++
                if (repetitions < 3) {
                    continue
                }
            }
            // The abort is logged and then thrown with the last saved SQLException as its cause;
            // both report the count as repetitions + 1.
            logger.error(savedException) {
                "SQLTransaction($name) failed ${repetitions + 1} times without success, abort"
            }
            throw IllegalStateException(
                "SQLTransaction($name) failed ${repetitions + 1} times without success, abort",
                savedException,
            )
        }
    }
}
