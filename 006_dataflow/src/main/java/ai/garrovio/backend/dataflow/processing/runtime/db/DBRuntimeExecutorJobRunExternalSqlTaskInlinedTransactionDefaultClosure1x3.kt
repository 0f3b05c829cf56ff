/*
 * Acts as a suspending function over a coroutine scope that runs a job's SQL executors against one
 * shared transaction. It first attaches a graph logger and runs the preparation callback. It then
 * works through the executor list in order, writing a progress line to the job-run log before
 * each, and commits once at the end.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.common.addGraphLogger
import ai.garrovio.backend.dataflow.processing.runtime.DefaultExecutionContext
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExecutor
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

// Runs every executor inside the transaction, logging progress before each one, then commits.
class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x3(
    private val transaction: ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction,
    private val name: String,
    private val graphDeclaration: GraphDeclaration,
    private val serializer: Json,
    private val prepareEnvironment: (ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction) -> Unit,
    private val runtimeExecutorList: List<RuntimeExecutor>,
    private val jobRunsRepository: JobRunLogRepository,
    private val jobRunId: JobRunId,
    private val flowId: FlowId,
    private val connector: Connector,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        transaction.addGraphLogger(
            DBRuntimeExecutor.logger,
            graphDeclaration,
            serializer
        )
        prepareEnvironment(transaction)
        val executorsCount = runtimeExecutorList.size
        // Each log entry is written before its executor runs, so a failure leaves the last entry
        // naming the executor that was running. An exception from any step skips the commit below.
        runtimeExecutorList.forEachIndexed { index, executor ->
            val progressMsg = "Execution Progress on RuntimeExecutors(${flowId.display()}, ${jobRunId.display()}) progress: ${index + 1}/${executorsCount}, sql: ${executor.logStringList}"
            jobRunsRepository.appendJobRunLog(
                jobRunId,
                progressMsg
            )
            // Each executor gets a new context that wraps the same transaction and the connector's
            // batchSQLExecution value.
            executor.execute(DefaultExecutionContext(transaction, connector.batchSQLExecution))
        }
        // Runs once after all executors; with an empty list it still commits whatever the
        // preparation did.
        transaction.commit()
        // The message comes from a closure object holding name, not from a prebuilt string.
        logger.debug(
            DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x3x1(name)
        )
    }
}
