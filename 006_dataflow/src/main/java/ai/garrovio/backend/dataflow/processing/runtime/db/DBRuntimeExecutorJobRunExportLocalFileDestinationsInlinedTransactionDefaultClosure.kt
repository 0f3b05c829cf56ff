/*
 * Runs the local-file destination export inside one database transaction under the external query
 * timeout, and reports the outcome as a pair of result and exception. The block run under the
 * timeout is the 1x3 closure, given the transaction, destination list, exporter, state manager and
 * shared allOk reference. This class opens the transaction, maps failures to return values and
 * closes the transaction.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Suspend block; repetitions must hold a value before invoke, because the start log reads it with
 * a non-null assertion.
 */
internal class DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val localFileDestList: Collection<DeclaredLocalFileDestinationNode>,
    private val runtimeExporter: RuntimeExporter,
    private val nodeTableStateManager: NodeTableStateManager,
    private val allOk: AtomicReference<Boolean?>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // A closed database is not treated as an error: a warning is logged and (null, null) is
        // returned without opening a transaction.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }
        logger.debug(
            DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x2(
                name,
                repetitions.get()!!
            )
        )
        // Passing outerTransaction nests this transaction; when it is null, the new transaction
        // owns its connection, which finally closes.
        val transaction: Transaction = db.newTransaction(name, readOnly, outerTransaction)
        try {
            // A timeout throws TimeoutCancellationException, which is an Exception, so it lands in
            // the generic catch below.
            val result = withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x3(
                    transaction,
                    name,
                    localFileDestList,
                    runtimeExporter,
                    nodeTableStateManager,
                    allOk
                )
            )
            return Pair<Unit?, Exception?>(result, null)
        } catch (e: SQLException) {
            if (ignoreErrors) {
                return Pair<Unit?, Exception?>(null, null)
            }
            // A BatchUpdateException cause is logged at info level, any other SQL failure as a
            // warning; both hand the exception back instead of throwing.
            if (e.cause is BatchUpdateException) {
                logger.info(e, DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x8(name, e))
            } else {
                logger.warn(e, DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x9(name, e))
            }
            return Pair<Unit?, Exception?>(null, e)
        } catch (e: Exception) {
            // Non-SQL exceptions, timeouts included, propagate after an error log; with
            // ignoreErrors they yield (null, null) unlogged.
            if (!ignoreErrors) {
                logger.error(e, DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x14(name, e))
                throw e
            }
            return Pair<Unit?, Exception?>(null, null)
        } finally {
            // A nested transaction keeps the connection of its outer transaction open
            if (outerTransaction == null) {
                logger.debug(DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x4(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x5(name))
                transaction.closeStatements()
            }
        }
    }
}
