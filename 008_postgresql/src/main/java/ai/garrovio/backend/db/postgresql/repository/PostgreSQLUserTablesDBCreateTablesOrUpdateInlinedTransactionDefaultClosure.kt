/*
 * Runs one attempt at creating any missing tables and columns for DTFormatTable and
 * batch-inserting the PostgreSQL dialect's format map entries, all in a fresh transaction under a
 * timeout. The result pair reports the outcome. (Unit, null) means the attempt committed. (null,
 * SQLException) means SQL failed, and the error is returned rather than thrown so the caller can
 * decide whether to retry. (null, null) means the database was closed or errors are ignored. Other
 * exceptions are rethrown unless ignoreErrors is set. Statements are always closed afterwards, but
 * the connection is closed only when no outer transaction was given.
 */
package ai.garrovio.backend.db.postgresql.repository

import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.postgresql.PostgreSQLDialect
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Creates missing tables and columns and inserts the DTFormat records within one transaction attempt.
 *
 * @return A pair consisting of the result of the request (if it was successful) and a potential exception (if the
 * attempt failed)
 */
class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {

        // A closed database yields (null, null) before any transaction is opened, so the finally
        // block has nothing to release.
        if (db.isClosed) {
            logger.warn(PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }

        // The repetitions reference must hold a non-null count by this point, or the `!!` throws
        // before the transaction exists.
        logger.debug(PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))

        val transaction = db.newTransaction(
            name = name,
            readOnly = readOnly,
            outerTransaction = outerTransaction
        )

        try {
            // On timeout, withTimeout throws a cancellation exception, which is not an
            // SQLException, so the general Exception handler below catches it.
            return withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                // Setup logging is enabled only for embedded databases.
                SchemaUtils.createMissingTablesAndColumns( // create missing tables
                    transaction,
                    DTFormatTable,
                    withLogs = transaction.db.isEmbedded
                )

                DTFormatTable.batchInsert(
                    transaction,
                    data = PostgreSQLDialect.dataTypeProvider.formatMap.entries,
                    body = PostgreSQLUserTablesDBCreateTablesOrUpdateClosure2x1
                )

                // Commit runs only after both the schema step and the insert succeed, so a failure
                // in either leaves nothing committed by this call.
                transaction.commit()

                logger.debug(PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x3x1(name))
            } to null

        } catch (e: SQLException) {
            // ignoreErrors is checked first, so an ignored failure is neither logged nor returned.
            if(ignoreErrors) return null to null
            // Batch insert failures are logged at info level, and every other SQL failure is
            // logged at warn level.
            if (e.cause is BatchUpdateException) {
                logger.info(e) {
                    "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
                }
            } else {
                logger.warn(e) {
                    "SQLTransaction($name) failed, retry: ${e.message}"
                }
            }
            return null to e

        } catch (e: Exception) {
            // Other exceptions fail unless errors are ignored
            if(!ignoreErrors) {
                logger.error(e, PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x14(name, e))
                // The exception propagates to the caller, and the finally block still runs first.
                throw e
            }
            return null to null

        } finally {
            // Close the connection only when there is no outer transaction
            if (outerTransaction == null) {
                logger.debug { "SQLTransaction($name): close statements and connection" }
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug { "SQLTransaction($name): close statements" }
                // With an outer transaction, the shared connection is left open for it.
                transaction.closeStatements()
            }
        }
    }
}
