/*
 * Counts the rows of one table inside a database transaction, run as a suspendable function. The
 * count and the commit must both finish within the external query timeout. Success returns the
 * count with a null error. A non-ignored SQL failure returns a null count with the exception. A
 * closed database, or any failure when ignoreErrors is set, returns two nulls.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class DBRuntimeExecutorExternalCallsRowsCountInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val sourceTable: Table,
) : suspend (CoroutineScope) -> Pair<Long?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Long?, Exception?> {
        // A closed database gives the same two-null result as an ignored error, so callers cannot
        // tell these cases apart.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorExternalCallsRowsCountInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }
        logger.debug { "SQLTransaction(${name}) start, repetitions: ${repetitions.get()}" }
        // When outerTransaction is given, the new transaction is opened against it.
        val transaction = db.newTransaction(name, readOnly, outerTransaction)

        try {
            val rowCount = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                // Count rows from the given table
                val count = sourceTable.selectAll().notForUpdate().count(transaction)

                // Commit happens before the count is returned, so even a read-only count ends its
                // transaction.
                transaction.commit()
                logger.debug { "SQLTransaction(${name}) finished" }

                count
            }
            return Pair(rowCount, null)
        } catch (e: SQLException) {
            if (ignoreErrors) {
                return Pair(null, null)
            } else if (e.cause is BatchUpdateException) {
                logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
                return Pair(null, e)
            } else {
                logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
                return Pair(null, e)
            }
        } catch (e: Exception) {
            if (ignoreErrors) {
                return Pair(null, null)
            } else {
                logger.error(e) { "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}" }
                throw e
            }
        } finally {
            // The connection is closed only when there is no outer transaction; otherwise only the
            // statements are closed, leaving the connection open.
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
