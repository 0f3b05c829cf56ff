/*
 * Runs one unit of database work inside a transaction with a time limit, and reports the outcome
 * as a pair of result and error instead of always throwing. It opens a transaction, nested in the
 * outer one when given, and passes it to the 1x3 closure, which runs as the body of withTimeout.
 * SQL errors are logged and returned; any other exception is logged and rethrown. When
 * ignoreErrors is set, both kinds give two nulls. The finally step always closes the statements,
 * but it closes the connection only when there is no outer transaction.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExecutor
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val graphDeclaration: GraphDeclaration,
    private val serializer: Json,
    private val prepareEnvironment: (Transaction) -> Unit,
    private val runtimeExecutorList: List<RuntimeExecutor>,
    private val jobRunsRepository: JobRunLogRepository,
    private val jobRunId: JobRunId,
    private val flowId: FlowId,
    private val connector: Connector,
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    /**
     * Results are (Unit, null) on success, (null, SQLException) for a SQL failure that was
     * handled, and (null, null) when the database is closed or an error is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // The return sits inside also, so it runs only when the database is closed; no transaction
        // has been created yet, so there is nothing to close.
        if (db.isClosed) logger.warn(DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x1(name))
            .also { return Pair(first = null, second = null) }
        // repetitions must hold a value here, because the !! operator throws on null.
        logger.debug(
            DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!)
        )

        val transaction: Transaction = db.newTransaction(name, readOnly, outerTransaction)

        /** Closes the statements, and also the connection when there is no outer transaction. */
        fun closeDatabases(connectionMessage: () -> () -> Any?, statementsMessage: () -> () -> Any?) {
            if (outerTransaction === null) {
                logger.debug(connectionMessage()).also { transaction.closeStatementsAndConnection() }
            } else logger.debug(statementsMessage()).also { transaction.closeStatements() }
        }

        return try {
            // On expiry, withTimeout throws TimeoutCancellationException, which is not a
            // SQLException, so the generic catch logs and rethrows it.
            withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x3(
                    transaction,
                    name,
                    graphDeclaration,
                    serializer,
                    prepareEnvironment,
                    runtimeExecutorList,
                    jobRunsRepository,
                    jobRunId,
                    flowId,
                    connector
                )
            ).let { returnValue ->
                Pair(first = returnValue, second = null)
            }
        } catch (sqlException: SQLException) {
            // Returns with no logging and no error; the finally block still closes the
            // transaction.
            if (ignoreErrors) return Pair(first = null, second = null)

            // A SQLException caused by a BatchUpdateException is logged at info level; every other
            // SQLException is logged at warn level.
            if (sqlException.cause is BatchUpdateException) {
                logger.info(
                    sqlException,
                    DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x8(name, sqlException)
                )
            } else logger.warn(
                sqlException,
                DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x9(name, sqlException)
            )

            // The SQL error is handed back to the caller as a value rather than thrown.
            Pair(first = null, second = sqlException)
        } catch (exception: Exception) {
            if (ignoreErrors) return Pair(first = null, second = null)

            logger.error(
                exception,
                DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x14(name, exception)
            )

            // Rethrowing here also passes cancellation and timeouts up to the calling coroutine.
            throw exception
        } finally {
            // This runs on every exit after the transaction is opened, including the early returns
            // inside the catch blocks.
            closeDatabases(
                connectionMessage = { DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x4(name) },
                statementsMessage = { DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x5(name) }
            )
        }
    }
}
