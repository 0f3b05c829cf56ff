/*
 * Runs one external sampling query as a suspendable closure and returns a pair of rows and error.
 * When the database is closed it returns at once. Otherwise it opens a transaction, nested under
 * the outer one if given, and runs the query closure under a timeout. SQL failures come back as
 * the error element, while other failures are rethrown. A finally block closes the transaction's
 * resources on every exit.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Runs the external sample query in its own transaction, bounded by the external query timeout.
 * SQL errors are returned as the second element unless they are ignored.
 */
class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val nodeReference: DeclaredNodeReference,
    private val nodeIsDraft: Boolean,
    private val sourceDB: Database,
    private val executionDb: Database,
    private val destinationTable: Table,
    private val flowSettings: FlowSettings,
    private val sourceConnector: Connector,
    private val source: DatabaseDataSource,
    private val sourceTable: Table,
    private val toSelect: List<Expression>,
    private val whereBuilder: Op?,
) : suspend (CoroutineScope) -> Pair<List<ResultRow>?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<List<ResultRow>?, Exception?> {
        // A closed database yields (null, null) before any transaction exists, so there is nothing
        // to close on this path.
        if (db.isClosed) {
            logger.warn(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x1(name))

            return null to null
        }

        // The repetitions reference must hold a value by now, or the !! throws a
        // NullPointerException before any transaction is opened.
        logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))

        val transaction = db.newTransaction(
            name = name,
            readOnly = readOnly,
            outerTransaction = outerTransaction,
        )

        try {
            // On success the query closure's result becomes the first element and the error slot
            // is null.
            val sampling = try {
                // When the timeout elapses, withTimeout throws TimeoutCancellationException, which
                // is not an SQLException and so lands in the generic catch below.
                withTimeout(
                    GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                    SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x3(
                        transaction,
                        name,
                        nodeReference,
                        nodeIsDraft,
                        sourceDB,
                        executionDb,
                        destinationTable,
                        flowSettings,
                        sourceConnector,
                        source,
                        sourceTable,
                        toSelect,
                        whereBuilder,
                    )
                ) to null

            } catch (exception: SQLException) {
                // With ignoreErrors set, the failure is dropped without logging and the caller
                // gets (null, null), the same as for a closed database.
                if (ignoreErrors) {
                    return null to null
                }
                // SQL errors caused by a BatchUpdateException are logged at info, and all other
                // SQL errors at warn.
                if (exception.cause is BatchUpdateException) {
                    logger.info(exception, SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x8(name, exception))
                } else {
                    logger.warn(exception, SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x9(name, exception))
                }
                // SQL errors are returned, not thrown, so the caller decides how to react.
                null to exception
            } catch (exception: Exception) {
                if (ignoreErrors) {
                    return null to null
                }
                // Non-SQL failures, including timeouts, are logged at error and rethrown once the
                // finally block has run.
                logger.error(exception, SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x14(name, exception))
                throw exception
            }

            return sampling
        } finally {
            // Runs on every exit, including the early returns and the rethrow. Without an outer
            // transaction the connection is closed as well; with one, only the statements are
            // closed.
            if (outerTransaction == null) {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x15(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x16(name))
                transaction.closeStatements()
            }
        }
    }
}
