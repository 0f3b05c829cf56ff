/*
 * Runs one attempt at creating a table's physical schema in its own transaction and reports the
 * outcome as a pair the caller can use to decide whether to retry. A non-null first element means
 * success. A null pair means stop without retrying. A null first element with an exception asks
 * for a retry. The repetitions counter is read only for logging, and statements are closed after
 * every attempt.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val table: Table,
    private val unlogged: Boolean,
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        val repetitions = this.repetitions.get()

        return if (db.isClosed) {
            logger.warn(DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure1x1(name))
            null to null // error without retry
        } else {
            logger.debug { "SQLTransaction($name) start, repetitions: $repetitions" }

            // The new transaction is nested in outerTransaction when one is given, which decides
            // how it is closed in the finally block.
            val transaction = db.newTransaction(name, readOnly, outerTransaction)
            try {
                // The timeout covers both the Snowflake drop and the creation. On expiry
                // withTimeout throws a cancellation exception, which the generic catch rethrows
                // unless ignoreErrors is set.
                withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                    // on Snowflake an existing table is dropped before it is created again
                    if (transaction.dialect.name == "snowflake" && table.exists(transaction.db)) {
                        try {
                            transaction.execInBatch(table.dropStatement(transaction.db))
                            // The drop is committed on its own, so it persists even if the later
                            // creation fails.
                            transaction.commit()
                        } catch (e: SQLException) {
                            // A failed drop is only logged, and creation still runs.
                            Database.logger.warn { "Error while create table: ${e.message}" }
                        }
                    }

                    SchemaUtils.createMissingTablesAndColumns(transaction, table, unlogged = unlogged)
                    transaction.commit()
                    logger.debug { "SQLTransaction($name) finished" }
                }
                Unit to null // success
            } catch (e: SQLException) {
                if (ignoreErrors) {
                    // error, but no retry needed
                    null to null
                } else {
                    // retry
                    if (e.cause is BatchUpdateException)
                        // This case is logged at info rather than warn, but it still returns the
                        // exception, so a retry follows.
                        logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
                    else
                        logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
                    null to e
                }
            } catch (e: Exception) {
                // no retry
                if (!ignoreErrors) {
                    logger.error(e, DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure1x14(name, e))
                    throw e
                } else {
                    null to null
                }
            } finally {
                // The connection is closed here only when no outer transaction was passed;
                // otherwise the outer transaction keeps its connection.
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
}
