package ai.garrovio.external.calls

import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.flows.BatchTaskProgressStatus
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.job
import java.util.concurrent.ConcurrentHashMap

/**
 * Makes the external calls of a node in a design run: the rows of the prepared data, [parallelCalls] at a
 * time. Each result goes to the node's dictionary, which is written to the flow's memory (through
 * [externalCallsFlowManager]) after each batch of rows together with the node's last row done, and is
 * reported as a [RowReceivedEvent]. The calls of a node stop when the node is gone or [stopApiCalls] is called.
 */
class ExternalNodeApiCallsExecutor(
    private val externalCallsFlowManager: ExternalCallsFlowManager,
    private val parallelCalls: Int = DEFAULT_PARALLEL_CALLS,
) {
    private val runningCalls = ConcurrentHashMap<NodeId, Job>()

    /**
     * Makes the calls of [config]'s rows for the node [nodeId] with [rowProcessor], after committing
     * [apiRequestTemplate] (the node's changes that the calls start with), and reports them to [flow].
     */
    suspend fun startExternalCallExecution(
        nodeId: NodeId,
        config: DataForExternalCalls,
        updateMode: UpdateMode,
        flow: FlowCollector<RowReceivedEvent>,
        rowProcessor: RowProcessor,
        apiRequestTemplate: (GraphTransaction) -> Unit,
    ) = coroutineScope {
        val node = externalCallsFlowManager.currentNode(nodeId) ?: run {
            logger.warn { "Node ${nodeId.id} makes no external calls, nothing to run" }
            flow.emit(RowReceivedEvent(0, 0, 0, progressStatus = BatchTaskProgressStatus.FINISHED))
            return@coroutineScope
        }
        val job = coroutineContext.job
        runningCalls.put(nodeId, job)?.cancel()

        val columns = config.usedFields.map { it.name }
        val stored = externalCallsFlowManager.findDictionaryById(nodeId)
        var dictionary = if (stored.isUpToDate(columns)) stored else NodeDictionary(nodeId, columns.toTypedArray())
        val total = config.allRowsCount
        var done = 0
        var successful = 0
        externalCallsFlowManager.onApiCallsStart(nodeId, updateMode)
        try {
            externalCallsFlowManager.updateFlowMemoryWithGraph(
                "Start external calls of ${nodeId.id}",
                apiRequestTemplate,
                if (dictionary === stored) MemoryChangeSet.empty else MemoryChangeSet(dictionary),
            )
            for (rows in config.selectedData.chunked(parallelCalls.coerceAtLeast(1))) {
                if (externalCallsFlowManager.currentNode(nodeId) == null) {
                    logger.info { "Node ${nodeId.id} was removed, its external calls stop" }
                    break
                }
                val results: List<RowProcessingResult> =
                    rows.map { row -> async { rowProcessor.processRow(row.id, row.values, total) } }.awaitAll()
                rows.zip(results).forEach { (row, result) ->
                    dictionary = dictionary.withEntries(result.dictionaryEntries)
                    done++
                    if (result.dictionaryEntries.any { it.outputValue.isNotEmpty() }) successful++
                    flow.emit(RowReceivedEvent(total, row.id, successful, progressStatus = BatchTaskProgressStatus.IN_PROGRESS, row = result))
                }
                externalCallsFlowManager.updateFlowMemoryWithGraph(
                    "External calls of ${nodeId.id}: $done rows done",
                    node.updateLastRow(rows.last().id),
                    MemoryChangeSet(dictionary),
                )
            }
        } finally {
            runningCalls.remove(nodeId, job)
            externalCallsFlowManager.onApiCallsFinish(nodeId, dictionary)
        }
        logger.info { "External calls of ${nodeId.id} done: $done rows, $successful with a result" }
        flow.emit(RowReceivedEvent(total, config.selectedData.lastOrNull()?.id ?: 0, successful, progressStatus = BatchTaskProgressStatus.FINISHED))
    }

    /** Stops the calls running for the node [nodeId], if any. */
    fun stopApiCalls(nodeId: NodeId) {
        runningCalls.remove(nodeId)?.cancel()
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
        private const val DEFAULT_PARALLEL_CALLS = 4
    }
}
