/*
 * Fetches database unit names for one schema and a list of table types inside a read-only
 * transaction, and retries failed attempts. Each pass of the loop runs one attempt in a
 * non-cancellable context. An attempt checks that the database is open, opens a transaction, and
 * runs the query block under a timeout. SQL errors are returned as an exception, and the
 * transaction is closed in finally. The loop then returns the result, retries, or throws.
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
 * Serves as a suspending producer of unit names: the connector supplies the database, while units
 * and schemaName are only handed on to the query block.
 */
internal class PostgresMetaFetcherFetchUnitNamesClosure2(
    private val connector: Connector,
    private val units: List<TableType>,
    private val schemaName: String,
) : suspend () -> List<DatabaseUnitName> {
    override suspend fun invoke(): List<DatabaseUnitName> {
        val database = connector.db
        // These settings are fixed. With no outer transaction, the finally block always closes
        // both statements and connection, and with ignoreError false no failure is swallowed.
        val transactionName = "PostgresFetchUnitNames"
        val readOnly = true
        val outerTransaction: Transaction? = null
        val ignoreError = false
        // Counts failed non-batch attempts and also appears in the debug log of each attempt.
        var counter = 0
        while (true) {
            // NonCancellable keeps cancellation of the caller from interrupting an attempt, so the
            // transaction opened below is still closed.
            val (result, exception) = withContext(NonCancellable) {
                if (database.isClosed) {
                    logger.warn(
                        PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x1(transactionName)
                    )
                    // A closed database skips the attempt and yields neither a result nor an
                    // exception.
                    return@withContext Pair(null, null)
                }

                logger.debug(
                    PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x2(transactionName, counter)
                )

                val transaction = database.newTransaction(
                    transactionName,
                    readOnly,
                    outerTransaction
                )
                @Suppress("TooGenericExceptionCaught")
                try {
                    // A timeout raises a cancellation exception, which is not an SQLException. It
                    // lands in the generic catch, where it is logged and rethrown without a retry.
                    val localResult = withTimeout(
                        GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                        PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
                            transaction,
                            transactionName,
                            units,
                            schemaName
                        )
                    )
                    (localResult to null)
                } catch (sql: SQLException) {
                    if (ignoreError) {
                        (null to null)
                    } else {
                        // Batch-caused errors are logged at info level and other SQL errors at
                        // warn; both are handed out as the exception.
                        if (sql.cause is BatchUpdateException) logger.info(
                            sql,
                            PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x8(transactionName, sql)
                        ) else logger.warn(
                            sql,
                            PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x9(transactionName, sql)
                        )
                        (null to sql)
                    }
                } catch (th: Exception) {
                    if (ignoreError) {
                        (null to null)
                    } else {
                        logger.error(
                            th,
                            PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x14(transactionName, th)
                        )
                        throw th
                    }
                } finally {
                    if (outerTransaction == null) {
                        logger.debug(
                            PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x4(transactionName)
                        )
                        transaction.closeStatementsAndConnection()
                    } else {
                        logger.debug(
                            PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x5(transactionName)
                        )
                        transaction.closeStatements()
                    }
                }
            }
            // Example: the first two plain SQL failures move counter from 0 to 1 and then to 2,
            // each followed by a retry. The third moves it to 3 and throws. A batch failure throws
            // on the first try with counter still 0.
            if (exception != null) {
                // batch failures abort at once, other SQL failures are retried until three attempts are used up
                if (exception.cause !is BatchUpdateException) {
                    counter += 1
                    if (counter < 3) {
                        continue
                    }
                }
                logger.error(exception) {
                    "SQLTransaction($transactionName) failed ${counter + 1} times without success, abort"
                }
                throw IllegalStateException(
                    "SQLTransaction($transactionName) failed ${counter + 1} times without success, abort",
                    exception,
                )
            }
            if (result == null && ignoreError) {
                throw IgnoreSQLException(
                    "Catch this error in development, no exception or result"
                )
            }
            return result as List<DatabaseUnitName>
        }
    }
}
