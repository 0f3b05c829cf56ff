/*
 * Runs one job run on the local runtime DB by optionally recompiling the graph after an import,
 * inserting artefact tables, then walking the compiled graph's ordered nodes and queueing a final
 * export step. Each node either gets an error table state from its highlighters or goes through
 * enqueueNode, which creates its tables and runs its query or external calls. Per-node failures
 * are caught and recorded in the node state, the job-run log and the destination store, so the
 * loop goes on to the next node. Job-run state is shared through jobRunStatesManager: it is
 * switched to ExecuteExternalCalls around external-calls nodes, set to Exporting during export,
 * and given a final value once export ends.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.graph.declared.nodes.provider.ArtefactProvider
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.db.generateArtefactCreationSql
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateSuccess
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredSourceNode
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

/**
 * Executes a job run against the local runtime DB: optionally re-imports data,
 * creates the artefact tables, processes the nodes in topological order and
 * finally exports the results.
 */
class LocalJobRunExecutor(
    private val jobRunId: JobRunId,
    private val flowId: FlowId,
    private val graphCompiler: GraphCompiler,
    private val nodeQueryManager: RuntimeNodeQueryManager,
    private val jobRunTableManager: JobRunTableManager,
    private val nodeTableStateManager: NodeTableStateManager,
    private val jobRunStatesManager: JobRunStatesManager,
    private val nodeQueryExecutor: NodeQueryExecutor,
    private val jobRunErrorHandler: JobRunErrorHandler,
    private val runtimeDataImporter: RuntimeDataImporter,
    private val destinationStore: DestinationStore,
    private val flowManager: FlowManager,
    private val jobRunLogger: JobRunLogRepository,
    private val connectorProvider: ConnectorProvider,
    private val externalCallsProcessor: RuntimeExternalCallsProcessor,
    private val runtimeExporter: RuntimeExporter,
    private val permissions: Permissions?,
) {
    /**
     * Local job-run execution.
     * Nodes are processed in topological order; the "i/n" progress message is
     * computed from that order. The final data export is handed to [enqueueAction].
     */
    suspend fun executeLocalJobRun(
        rawCompiledGraph: CompiledGraph,
        deleteOnCompletion: Boolean,
        enqueueAction: suspend (String, suspend () -> Unit) -> Unit,
    ) {
        // When the import step reports true, a freshly compiled graph replaces rawCompiledGraph
        // for every later step.
        val compiledGraph = if (runtimeDataImporter.importTask()) graphCompiler.compile() else rawCompiledGraph
        // The same design-time connector serves artefact creation, node execution and export.
        val connector = connectorProvider.designTimeDB

        val artefactProvidingNodes = compiledGraph.nodesByTypeCollection<ArtefactProvider>()
        // Only the inserts half of the returned pair is used; the first element is discarded.
        val (_, inserts) = generateArtefactCreationSql(
            nodeQueryManager,
            jobRunTableManager,
            artefactProvidingNodes,
            connector.db,
            TableCreationConfig(permissions = permissions),
            false
        )
        // Artefact tables are populated before any node runs.
        DBRuntimeExecutor.jobRunExecuteArtefactCreation(connector, inserts)
        val orderedNodesCollection = compiledGraph.orderedNodes
        val nodesCount = orderedNodesCollection.size
        // The index counts nodes with errors too, so the third of seven nodes is reported as "3/7"
        // even when earlier nodes were skipped.
        orderedNodesCollection.forEachIndexed { index, compiledRuntimeNodeData ->
            if (compiledRuntimeNodeData.hasErrors) {
                // A blank highlighter dump is replaced by a fallback text, so the error state
                // always carries a message.
                val highlights = compiledGraph.highlighters.dumpByNode(compiledRuntimeNodeData.id).ifBlank {
                    "No highlighters found for $compiledRuntimeNodeData"
                }
                jobRunErrorHandler.generateTableStateError(compiledRuntimeNodeData, highlights)
            } else {
                val processingMessage = "${index + 1}/$nodesCount"
                enqueueNode(compiledGraph, compiledRuntimeNodeData, connector, processingMessage)
            }
        }
        // Export is not run inline; the block is handed to enqueueAction under "LocalDataExport",
        // so it runs only when the caller invokes it.
        enqueueAction("LocalDataExport") {
            // Any Exception escaping the export becomes FinishedError, so a final state is always
            // set before the optional flow deletion.
            val finalJobRunState = try {
                localDataExport(compiledGraph, connector)
            } catch (e: Exception) {
                logger.error { "Error while LocalDataExport: ${jobRunId.display()}, ${e.message}" }
                JobRunState.FinishedError
            }
            jobRunStatesManager.setFinalJobRunState(finalJobRunState)

            // The flow is deleted only after the final state has been recorded.
            if (deleteOnCompletion) {
                flowManager.deleteDataFlow(flowId)
            }
        }
    }

    /**
     * Export the local results to file destinations and update the chart destinations.
     */
    private suspend fun localDataExport(compiledGraph: CompiledGraph, connector: Connector): JobRunState {
        // Exporting is set before the file export starts, replacing whatever state node processing
        // left.
        jobRunStatesManager.setJobRunState(JobRunState.Exporting)

        val allDestinationNodes = compiledGraph.nodesByTypeCollection<DeclaredLocalFileDestinationNode>()

        // The exporter's boolean maps to FinishedOk or FinishedError; a thrown error is reported
        // through finishJobRunStateWithError and still yields FinishedError, and chart updates
        // below run either way.
        val destinationExportOk = try {
            DBRuntimeExecutor.jobRunExportLocalFileDestinations(connector, allDestinationNodes, runtimeExporter, nodeTableStateManager).let {
                if (it) JobRunState.FinishedOk else JobRunState.FinishedError
            }
        } catch (t: Throwable) {
            jobRunStatesManager.finishJobRunStateWithError(t, "Error while exporting ${jobRunId.display()}")
            JobRunState.FinishedError
        }
        // Tracks whether any chart node exists, so saveDestinations runs once and only when
        // something was updated.
        var updateDestinationState = false
        compiledGraph.nodesByTypeCollection<DeclaredChartNode>().forEach { chartNode ->
            updateDestinationState = true
            // Only TableStateSuccess counts as success; every other state read for the chart marks
            // its destination Failed.
            val resultState = when (nodeTableStateManager.readState(chartNode.nodeReference)) {
                is TableStateSuccess -> DestinationState.Succeed
                else -> DestinationState.Failed
            }
            // doSave = false defers persistence to the single saveDestinations call after the
            // loop.
            destinationStore.updateDestination(chartNode.id, resultState, doSave = false)
        }

        if (updateDestinationState) {
            destinationStore.saveDestinations()
        }
        // The returned state reflects only the file export; chart outcomes do not change it.
        return destinationExportOk
    }

    /**
     * Process a single node. Failures are recorded on the node state and in the
     * job-run log instead of being rethrown.
     *
     * @param processingMessage Pre-calculated progress message (e.g. "3/7").
     */
    private suspend fun enqueueNode(
        compiledGraph: CompiledGraph,
        node: CompiledNode,
        connector: Connector,
        processingMessage: String,
    ) {
        val nodeReference = node.nodeReference
        val identification = "$node, ${jobRunId.display()}, ${flowId.display()}"
        // Progress and the log entry are written before any check, so a node that fails still
        // shows its "i/n" message.
        nodeTableStateManager.progress(nodeReference, processingMessage)
        jobRunLogger.appendJobRunLog(jobRunId, "Processing Runtime $identification $processingMessage")
        try {
            // Source nodes skip the dependency check; every other node must pass it before
            // processing.
            if (node.declaration !is DeclaredSourceNode) {
                nodeQueryExecutor.checkNodeDependsOnCorrectNodes(node, compiledGraph)
            }
            // Times the whole processing step, table creation included, and warns above one
            // second; nodeProcessing separately times the execution part against 700 ms.
            measureTimedValue {
                nodeProcessing(node, connector, identification, compiledGraph, nodeReference)
            }.duration.let {
                if (it > 1.seconds) {
                    logger.warn(LocalJobRunExecutorClosure(it, identification))
                }
            }
        } catch (t: Throwable) {
            // Catching Throwable keeps one failing node from aborting the remaining nodes; the
            // node's table state stores the error text.
            nodeTableStateManager.error(nodeReference, t.toString())
            // Destination nodes are also marked Failed in the destination store, saved with the
            // default save behaviour.
            when (node) {
                is DeclaredDestinationNode -> destinationStore.updateDestination(node.id, DestinationState.Failed)
                else -> {}
            }
            jobRunLogger.appendJobRunLog(jobRunId, "In run id=$jobRunId error processing node: ${nodeReference.display()}, error: $t", t)
        }
    }

    /**
     * Creates the node's tables, runs it, then records success; any exception propagates to the
     * catch in enqueueNode.
     */
    private suspend fun nodeProcessing(
        node: CompiledNode,
        connector: Connector,
        identification: String,
        compiledGraph: CompiledGraph,
        nodeReference: DeclaredNodeReference,
    ) {
        val inTableId = nodeQueryManager.getInTableIdForCompiledNode(node)
        val outTableId = nodeQueryManager.getOutTableIdForCompiledNode(node)

        val config = TableCreationConfig(permissions = permissions)
        val db = connector.db
        // When in and out ids match, the single createTableForNode call below covers both.
        if (outTableId != inTableId) {
            jobRunTableManager.createTableForNode(outTableId, node, db, config)
        }
        // The table created for the in id supplies the source table that execution writes through.
        val nodeTable = jobRunTableManager.createTableForNode(inTableId, node, db, config)

        measureTimedValue {
            val sourceTable = nodeTable.table
            // External-calls nodes go through the external calls processor with the raw db instead
            // of the query manager with the connector.
            if (node !is DeclaredExternalCallsNode) {
                nodeQueryManager.executeNode(compiledGraph, node, sourceTable, connector)
            } else {
                // The current state is saved so the job run returns to it after the external calls
                // finish.
                val previousState = jobRunStatesManager.currentState
                jobRunStatesManager.setJobRunState(JobRunState.ExecuteExternalCalls)

                externalCallsProcessor.executeExternalCallsNode(compiledGraph, node, sourceTable, db)
                jobRunStatesManager.setJobRunState(previousState)
            }
        }.duration.let {
            if (it > 700.milliseconds) {
                logger.warn(LocalJobRunExecutorClosure3(it, identification))
            }
        }

        // Reached only when execution returned normally, so success is never recorded for a node
        // that threw.
        nodeTableStateManager.success(nodeReference)

        // Destination nodes become Pending here; their final state is settled later by the export.
        when (node) {
            is DeclaredDestinationNode -> destinationStore.updateDestination(node.id, DestinationState.Pending)
            else -> {}
        }
    }

    private companion object {
        /**
         * One logger shared by all instances, used for slow-node warnings and export errors.
         */
        private val logger = KotlinLogging.logger { }
    }
}
