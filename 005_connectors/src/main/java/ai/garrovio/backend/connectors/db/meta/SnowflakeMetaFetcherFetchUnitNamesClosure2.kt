/*
 * Fetches a schema's unit names from Snowflake, running one transaction per attempt and retrying
 * on SQL errors. Each attempt opens a transaction on the connector's database and hands it, with
 * the database name, schema name and table types, to the query closure under the external query
 * timeout. The attempt then closes its statements and connection and yields a result/exception
 * pair. The surrounding loop uses that pair to decide whether to return, retry or throw. Log
 * messages come from small supplier objects that carry the call name.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.IgnoreSQLException
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.DatabaseUnitName
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * A suspend function object, so the whole fetch can be passed around and invoked as a value; units
 * is handed unchanged to the query closure.
 */
internal class SnowflakeMetaFetcherFetchUnitNamesClosure2(
    val connector: Connector, val dbName: String, val schemaName: String, val units: List<TableType>
) : suspend () -> List<DatabaseUnitName> {

    override suspend fun invoke(): List<DatabaseUnitName> {
        // Counts attempts that failed with a retryable SQLException; it is only incremented in the
        // retry check after each attempt.
        var reTries = 0
        val whereIsCall = "SnowflakeFetchUnitNames"
        val db = connector.db
        // These settings are fixed for this fetch: a writable transaction, SQL errors returned for
        // retry rather than swallowed, and no outer transaction, so each attempt owns its
        // connection and closes it fully.
        val readOnly = false
        val ignoreSQLException = false
        val outerTransaction: Transaction? = null

        // Retries up to three times; a failure caused by a batch update aborts at once
        while (true) {
            // Runs non-cancellable so the cleanup in the catch blocks completes even if the caller
            // is cancelled; the query itself is still bounded by withTimeout below.
            val (result, exception) = withContext<Pair<List<DatabaseUnitName>?, Exception?>>(NonCancellable) {
                // A closed database yields neither a result nor an exception, and with
                // ignoreSQLException false this ends in the NullPointerException below rather than
                // a retry.
                if (db.isClosed) {
                    logger.warn(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x1(whereIsCall))
                    return@withContext Pair(null, null)
                }
                logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x2(whereIsCall, reTries))
                // Every attempt opens a new transaction, so a retry never reuses the connection of
                // a failed attempt.
                val sql = db.newTransaction(whereIsCall, readOnly, outerTransaction)
                try {
                    try {
                        // If the timeout expires, withTimeout throws TimeoutCancellationException,
                        // which is not an SQLException, so it reaches the generic handler and is
                        // rethrown without a retry.
                        val result = withTimeout(
                            GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                            SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
                                sql, whereIsCall, connector, dbName, schemaName, units
                            )
                        )
                        // outerTransaction is null here, so the connection is closed together with
                        // the statements.
                        if (outerTransaction == null) {
                            logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x4(whereIsCall))
                            sql.closeStatementsAndConnection()
                        } else {
                            logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x5(whereIsCall))
                            sql.closeStatements()
                        }
                        Pair(result, null)
                    } catch (ex: SQLException) {
                        if (ignoreSQLException) {
                            if (outerTransaction == null) {
                                logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x6(whereIsCall))
                                sql.closeStatementsAndConnection()
                            } else {
                                logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x7(whereIsCall))
                                sql.closeStatements()
                            }
                            Pair(null, null)
                        } else {
                            // Batch update failures are logged only at info level because the loop
                            // aborts on them at once.
                            if (ex.cause is BatchUpdateException) {
                                logger.info(ex, SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x8(whereIsCall, ex))
                            } else {
                                logger.warn(ex, SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x9(whereIsCall, ex))
                            }
                            if (outerTransaction == null) {
                                logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x10(whereIsCall))
                                sql.closeStatementsAndConnection()
                            } else {
                                logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x11(whereIsCall))
                                sql.closeStatements()
                            }
                            // The exception is returned rather than thrown so the loop can decide
                            // whether to retry.
                            Pair(null, ex)
                        }
                    } catch (ex: Exception) {
                        // Non-SQL exceptions, including timeouts, are logged and rethrown, and the
                        // outer Throwable handler then closes the connection.
                        if (!ignoreSQLException) {
                            logger.error(ex, SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x14(whereIsCall, ex))
                            throw ex
                        }
                        if (outerTransaction == null) {
                            logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x12(whereIsCall))
                            sql.closeStatementsAndConnection()
                        } else {
                            logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x13(whereIsCall))
                            sql.closeStatements()
                        }
                        Pair(null, null)
                    }
                } catch (ex: Throwable) {
                    // Closes the connection before any exception leaves the attempt, which covers
                    // the rethrow from the generic handler.
                    if (outerTransaction == null) {
                        logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x15(whereIsCall))
                        sql.closeStatementsAndConnection()
                    } else {
                        logger.debug(SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x16(whereIsCall))
                        sql.closeStatements()
                    }
                    throw ex
                }
            }
            if (exception != null) {
                // reTries uses a prefix increment, so the first failure sets it to 1, the second
                // to 2 and the third to 3. At 3 the limit is met, and the third SQLException ends
                // in an IllegalStateException that wraps the last error.
                if (exception.cause is BatchUpdateException || ++reTries >= 3) {
                    logger.error(exception) { "SQLTransaction($whereIsCall) failed ${reTries + 1} times without success, abort" }
                    throw IllegalStateException("SQLTransaction($whereIsCall) failed ${reTries + 1} times without success, abort", exception)
                }
            } else if (result != null) {
                // A success returns at once; the loop repeats only after a retryable SQLException.
                return result
            } else if (ignoreSQLException) {
                throw IgnoreSQLException("Catch this error in development, no exception or result")
            } else {
                throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<ai.garrovio.core.api.database.DatabaseUnitName>")
            }
        }
    }
}
