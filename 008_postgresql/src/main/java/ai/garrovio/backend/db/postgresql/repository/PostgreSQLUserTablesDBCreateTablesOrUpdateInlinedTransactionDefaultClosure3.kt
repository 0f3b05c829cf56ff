/*
 * Runs one attempt at a transaction that adds any missing tables and columns for
 * DTFormatTemplateTable and batch-inserts the PostgreSQL dialect's format template entries. The
 * returned pair encodes the outcome: (Unit, null) on success; (null, null) when the database is
 * closed or the error is ignored; (null, exception) for an SQLException that is handed back to the
 * caller. Any other exception is rethrown unless ignoreErrors is set. The finally block always
 * releases statements, and it closes the connection only when there is no outer transaction.
 */
package ai.garrovio.backend.db.postgresql.repository

import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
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

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure3(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // The count is read once and used only in the start log line.
        val repetitionCount = repetitions.get()
        // Returning here, before newTransaction, means there is nothing for the finally cleanup to
        // release.
        if (db.isClosed) {
            logger.warn(PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure3x1(name))
            return Pair(null, null)
        }
        logger.debug {
            "SQLTransaction($name) start, repetitions: $repetitionCount"
        }
        // Start a transaction
        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        try {
            try {
                // The timeout covers schema changes, insert and commit together; on expiry
                // withTimeout throws a cancellation exception, which is not an SQLException and so
                // reaches the generic catch below.
                val result = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                    // Batched schema statements are used only when the database is embedded.
                    SchemaUtils.createMissingTablesAndColumns(transaction, DTFormatTemplateTable, inBatch = transaction.db.isEmbedded)
                    DTFormatTemplateTable.batchInsert(
                        transaction,
                        PostgreSQLDialect.dataTypeProvider.formatTemplateMap.entries,
                        body = PostgreSQLUserTablesDBCreateTablesOrUpdateClosure3x1,
                    )
                    // Commit happens only after both steps succeed, so a failure in either one
                    // leaves nothing committed by this call.
                    transaction.commit()
                    logger.debug { "SQLTransaction($name) finished" }
                    Unit
                }
                return Pair(result, null)
            } catch (e: SQLException) {
                if (ignoreErrors) {
                    return Pair(null, null)
                }
                // A BatchUpdateException cause is logged at info and any other SQLException at
                // warn, but both return the exception the same way.
                if (e.cause is BatchUpdateException) {
                    logger.info(e) {
                        "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
                    }
                } else {
                    logger.warn(e) {
                        "SQLTransaction($name) failed, retry: ${e.message}"
                    }
                }
                return Pair(null, e)
            } catch (e: Exception) {
                if (!ignoreErrors) {
                    logger.error(e) {
                        "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
                    }
                    // The finally block still closes statements and the connection before the
                    // exception propagates.
                    throw e
                }
                return Pair(null, null)
            }
        } finally {
            // a transaction nested in an outer one keeps the connection open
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
