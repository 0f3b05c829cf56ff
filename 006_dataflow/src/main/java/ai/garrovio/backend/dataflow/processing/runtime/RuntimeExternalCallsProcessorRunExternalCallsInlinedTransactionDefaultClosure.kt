/*
 * Reads one page of up to 100 rows from a source table inside its own database transaction,
 * exposed as a suspend function value that takes a CoroutineScope. The returned pair holds the
 * rows on success, an SQLException in its second slot when errors are not ignored, or two nulls
 * when the database is closed or an error is ignored. Other exceptions are rethrown unless
 * ignoreErrors is set. Once opened, the transaction is closed on every exit path, and the
 * connection itself is closed only when no outer transaction was supplied.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * repetitions is only read for logging, and processedCount is passed as the second limit argument.
 */
class RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val sourceTable: Table,
    private val processedCount: AtomicReference<Long?>
) : suspend (CoroutineScope) -> Pair<List<ResultRow>?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<List<ResultRow>?, Exception?> {
        // This returns before any transaction is opened, so nothing needs closing on this path.
        if (db.isClosed) {
            logger.warn(RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure1x1(name))
            return null to null
        }
        logger.debug { "SQLTransaction($name) start, repetitions: ${repetitions.get()}" }
        // The transaction is nested in outerTransaction when one is given, and the close steps
        // below depend on that choice.
        val transaction = db.newTransaction(name, readOnly, outerTransaction)

        // messages logged when the transaction is closed; some failure paths use their own
        var connectionCloseMessage: () -> Any? = { "SQLTransaction($name): close statements and connection" }
        var statementsCloseMessage: () -> Any? = { "SQLTransaction($name): close statements" }

        val pair: Pair<List<ResultRow>?, Exception?> = try {
            try {
                // A timeout throws a cancellation exception, which is not an SQLException. It
                // falls to the generic catch and is rethrown unless ignoreErrors is set. A null
                // processedCount makes the !! throw a NullPointerException, which is handled the
                // same way.
                val result = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                    // pages of one order over all the columns, so that the pages neither overlap nor skip rows
                    val rows = sourceTable
                        .selectAll()
                        .orderBy(sourceTable.columns.map { OrderWithoutNull(it, SortKind.ASC) })
                        .limit(
                            100,
                            processedCount.get()!!
                        )
                        .notForUpdate()
                        .asList(transaction)
                    // The commit runs inside the timeout, so a slow commit counts against the same
                    // limit as the query.
                    transaction.commit()
                    logger.debug { "SQLTransaction($name) finished" }
                    rows
                }
                result to null
            } catch (e: SQLException) {
                if (ignoreErrors) {
                    null to null
                } else {
                    // Batch failures log at info level and other SQL failures at warn. Both hand
                    // the exception back in the second slot instead of throwing it.
                    if (e.cause is BatchUpdateException) {
                        logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
                    } else {
                        logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
                    }
                    // The default close messages are replaced only on this path; the ignoreErrors
                    // branch above keeps the defaults.
                    connectionCloseMessage = RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure1x10(name)
                    statementsCloseMessage = RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure1x11(name)
                    null to e
                }
            } catch (e: Exception) {
                if (!ignoreErrors) {
                    logger.error(e) { "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}" }
                    throw e
                }
                connectionCloseMessage = RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure1x12(name)
                null to null
            }
        } catch (e: Throwable) {
            // This is reached only when the inner block rethrows or an Error escapes. Statements
            // or the connection are closed here before the throwable propagates, since the normal
            // close below is skipped.
            if (outerTransaction == null) {
                logger.debug { "SQLTransaction($name): close statements and connection" }
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug { "SQLTransaction($name): close statements" }
                transaction.closeStatements()
            }
            throw e
        }

        // Without an outer transaction, this closure owns the connection and closes it. Otherwise
        // only the statements close, and the connection stays with the outer transaction.
        if (outerTransaction == null) {
            logger.debug(connectionCloseMessage)
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(statementsCloseMessage)
            transaction.closeStatements()
        }
        return pair
    }
}
