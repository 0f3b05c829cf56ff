/*
 * Runs one database step for a node as a suspendable function of a coroutine scope, returning an
 * optional integer result paired with an optional exception. It opens a transaction nested under
 * the outer transaction when one is given, runs the query work under the external query timeout,
 * and sorts the outcome into a result, a returned error or a rethrow. Each branch also picks the
 * debug messages logged at close. Closing happens after the guarded block, on the normal path and
 * on any thrown failure.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.graph.node.Node
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val node: Node,
    private val json: Json,
    private val settings: FlowSettings,
    private val table: Table,
    private val query: Query
) : suspend (CoroutineScope) -> Pair<Int?, Exception?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Int?, Exception?> {
        // A closed database yields (null, null) without opening a transaction, the same pair an
        // ignored error gives.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }

        // The non-null assertion requires repetitions to hold a value; a null throws before any
        // transaction exists, so nothing needs closing.
        logger.debug(DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))

        val transaction = db.newTransaction(name, readOnly, outerTransaction)

        // With no outer transaction this call closes statements and connection, otherwise only
        // statements, leaving the connection to the outer transaction; the lambdas are lazy log
        // messages.
        fun close(withConnection: () -> Any, statementsOnly: () -> Any) {
            if (outerTransaction == null) {
                logger.debug(withConnection)
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(statementsOnly)
                transaction.closeStatements()
            }
        }

        // Outcome and close messages are chosen inside the guarded block; closing happens after it
        var pair: Pair<Int?, Exception?>
        var closeWithConnection: () -> Any
        var closeStatementsOnly: () -> Any
        try {
            try {
                // A timeout from withTimeout is a cancellation exception, not an SQLException, so
                // it reaches the general catch.
                val result = withTimeout(
                    GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                    DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x3(
                        transaction, name, node, json, settings, table, query
                    )
                )
                pair = Pair(result, null)
                closeWithConnection = DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x4(name)
                closeStatementsOnly = { "SQLTransaction($name): close statements" }
            } catch (e: SQLException) {
                if (ignoreErrors) {
                    pair = Pair(null, null)
                    closeWithConnection = { "SQLTransaction($name): close statements and connection" }
                    closeStatementsOnly = { "SQLTransaction($name): close statements" }
                } else {
                    // A BatchUpdateException cause is logged at info, other SQL errors at warn;
                    // both are returned, not thrown.
                    if (e.cause is BatchUpdateException) {
                        logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
                    } else {
                        logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
                    }

                    pair = Pair(null, e)
                    closeWithConnection = DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x10(name)
                    closeStatementsOnly = DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x11(name)
                }
            } catch (e: Exception) {
                // Without ignoreErrors a non-SQL failure is logged and rethrown, and the outer
                // catch closes the transaction; with it, the failure becomes (null, null).
                if (!ignoreErrors) {
                    logger.error(e, DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x14(name, e))
                    throw e
                }

                pair = Pair(null, null)
                closeWithConnection = DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x12(name)
                closeStatementsOnly = DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x13(name)
            }
        } catch (e: Throwable) {
            close(
                DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x15(name),
                DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x16(name)
            )
            throw e
        }

        // Reached only when the guarded block did not throw, so pair and both messages are
        // assigned.
        close(closeWithConnection, closeStatementsOnly)
        return pair
    }
}
