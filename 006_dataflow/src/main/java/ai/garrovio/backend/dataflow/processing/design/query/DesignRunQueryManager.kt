/*
 * Serves the data queries of a design run: refreshing data sources, reading a node's rows,
 * reloading the flow graph and resolving SQL metadata. Most methods first read a snapshot of the
 * shared state from the state controller. They then pass its compiled graph, memory and draft node
 * set to a processor or a table loader. When a node has no fetch id, or its rows load empty, the
 * node is forced once through the draft processor and the new fetch id is used. Refreshing sources
 * queues a recalculation of the updated nodes rather than running it inline.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.errors.RefreshDatasource
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.graph.flow.FlowGraphWithMetaMemory
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.graph.settings.flow.commonSettings
import ai.garrovio.types.graph.settings.flow.exactFlowSettings
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.withTimeout

/**
 * Holds no mutable state of its own; everything session-specific is read from or written to
 * stateController.
 */
class DesignRunQueryManager(
    private val stateController: DesignRunStateController,
    private val dataSourceNodeProcessing: DataSourceNodeProcessing,
    private val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val designTableLoader: DesignTableLoader,
    private val draftNodeProcessor: DraftNodeProcessor,
    private val flowManager: FlowManager,
    private val nodesRecalculation: NodesRecalculationProcessor,
    private val nodeQueryManager: DesignNodeQueryManager,
    private val databaseMetaFetcher: SuspendDatabaseMetaFetcher,
) {
    suspend fun refreshDataSource(nodeIds: List<NodeId>): List<RefreshDataSourceResult> {
        // Taking the whole state in one read keeps the compiled graph, memory and draft set used
        // below consistent with each other.
        val flowState = stateController.readState { it }
        val (results, updatedNodes) = dataSourceNodeProcessing.refreshDataSource(
            nodeIds = nodeIds,
            compiledGraph = flowState.compiledGraph,
        )
        // Only nodes the refresh reported as updated are queued, so a refresh that changed nothing
        // triggers no recalculation.
        if (updatedNodes.isNotEmpty()) {
            nodesRecalculation.emitProcessing(
                NodesToRecalculate(
                    compiledGraph = flowState.compiledGraph,
                    graphTracking = flowState.compiledGraph.compileGraphTracking(),
                    memory = flowState.flowState.memory,
                    draftNodes = flowState.flowState.flowGraph.graph.draftNodesSet,
                    nodes = updatedNodes,
                    reason = RefreshDatasource
                )
            )
        }

        return results
    }

    /**
     * The fetch id comes from the node's stored state first, then from a forced reprocess; if both
     * give none, the result is null. For example, with no stored state and a reprocess yielding
     * fetch id X, the rows loaded are those for X.
     */
    suspend fun getEffectiveRows(nodeId: NodeId): TableData? {
        val actualState = nodeStatesStorage.getOrNull(nodeId)
        val fetchId = actualState?.effectiveFetchId
            ?: forceReprocessAndGetFetchId(nodeId)
            ?: return null

        // The node and its sorts are read together in one state read, after the fetch id is
        // settled.
        val (node, sorts) = stateController.readState {
            it.compiledGraph.nodeById(nodeId) to it.compiledGraph.nodeDataSortsById(nodeId)
        }
        return designTableLoader.getTableRows(stateController.flowId, node, sorts, fetchId)
    }

    /** The rows of [nodeId]'s current result, computing it when the node has none yet. */
    suspend fun getTableData(nodeId: NodeId): TableData =
        getEffectiveRows(nodeId) ?: error("No table data for node ${nodeId.id}")

    /** The rows of the node that [node] reads. */
    suspend fun getParentTableData(node: FollowUpNode): TableData = getTableData(node.inputNode.nodeId)

    /**
     * Runs only this node through the draft processor with the current draft set and memory.
     * Returns null when the processor returns null or its state has no effective fetch id.
     */
    internal suspend fun forceReprocessAndGetFetchId(nodeId: NodeId): FetchId? {
        val flowState = stateController.readState { it }
        return draftNodeProcessor.forceProcessSingleNode(
            draftNodes = flowState.flowState.flowGraph.graph.draftNodesSet,
            compiledGraph = flowState.compiledGraph,
            memory = flowState.flowState.memory,
            nodeId = nodeId,
        )?.effectiveFetchId
    }

    /**
     * Unlike getEffectiveRows, the caller supplies the fetch id and nothing is reprocessed.
     */
    suspend fun getTableRows(nodeId: NodeId, fetchId: FetchId): TableData? {
        val (node, sorts) = stateController.readState {
            it.compiledGraph.nodeById(nodeId) to it.compiledGraph.nodeDataSortsById(nodeId)
        }
        return designTableLoader.getTableRows(
            stateController.flowId,
            node,
            sorts,
            fetchId
        )
    }

    suspend fun evaluateFlowGraph(
        actualFlowVersionId: FlowVersionId? = null
    ): FlowGraphWithMetaMemory {
        if (actualFlowVersionId != null) {
            // The load is bounded by the sync-server connection timeout. withTimeout throws on
            // expiry, so the state update below is skipped.
            val memoryAndGraph = withTimeout(GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT) {
                flowManager.getFlowGraphWithMemory(
                    flowId = stateController.flowId,
                    flowVersionId = actualFlowVersionId,
                )
            }

            // The named graph and memory are passed positionally to copy, replacing the state's
            // first property and keeping the rest.
            stateController.updateState { it.copy(setupFlowGraphName(memoryAndGraph)) }
        }

        // Reads flowState after any update, so a requested version is what gets returned.
        return FlowGraphWithMetaMemory(
            flowGraph = stateController.flowState.flowGraph,
            memory = stateController.flowState.memory.toMetaMemory(),
        )
    }


    /**
     * A non-empty graph name wins, otherwise the existing flowName stays. That value is written
     * back into the common settings, and the graph's own name is left as it was. With name "" and
     * flowName "Sales", flowName stays "Sales"; with name "Q3", it becomes "Q3".
     */
    internal fun setupFlowGraphName(flowState: FlowGraphWithMemory): FlowGraphWithMemory {
        val flowSettings = flowState.flowGraph.exactFlowSettings
        val graphName = flowState.flowGraph.name.takeIf { it.isNotEmpty() }
            ?: flowSettings.commonSettings.flowName

        return flowState.copy(
            flowGraph = flowState.flowGraph.copy(
                exactFlowSettings = flowSettings.exactFlowSettings {
                    commonSettings = flowSettings.commonSettings.commonSettings {
                        flowName = graphName
                    }
                }
            )
        )
    }

    /**
     * Loads raw rows for the given fetch id and, only if they are empty, retries once through a
     * forced reprocess. Rows from the retry are returned even if they are empty too.
     */
    internal suspend fun tryToGetNotEmptyTableData(fetchId: FetchId, nodeId: NodeId): TableDataRaw? {
        val flowState = stateController.readState { it }

        val node = flowState.compiledGraph.nodeById(nodeId)
        val sorts = flowState.compiledGraph.nodeDataSortsById(nodeId)

        val originalTableData = designTableLoader.rawTableData(
            fetchId = fetchId,
            nodeId = nodeId,
            declaredNode = node,
            nodeSorts = sorts
        )

        val graph = flowState.flowState.flowGraph.graph

        // Non-empty data returns before the draft check, so draft source nodes with rows are
        // served normally.
        if (originalTableData.isNotEmpty()) {
            return originalTableData
        }

        // Draft source nodes are not reprocessed
        if (graph.nodeByIdOrNull(nodeId) is SourceNode && graph.isDraft(nodeId)) return originalTableData

        val draftNodes = graph.draftNodesSet

        logger.warn { "Original table data for: $fetchId, $nodeId, was empty, try to force reprocess node" }

        val reprocessedNodeState =
            draftNodeProcessor.forceProcessSingleNode(
                nodeId = nodeId,
                draftNodes = draftNodes,
                memory = flowState.flowState.memory,
                compiledGraph = flowState.compiledGraph
            ) ?: return originalTableData

        // If the reprocessed state carries no fetch id, the elvis return exits with the original
        // empty data before any second load.
        return designTableLoader.rawTableData(
            fetchId = reprocessedNodeState.effectiveFetchId ?: return originalTableData,
            nodeId = nodeId,
            declaredNode = node,
            nodeSorts = sorts
        )

    }

    /**
     * Rewrites the SQL once per alias, then asks the database for the metadata of the final
     * statement.
     */
    suspend fun processSQL(nodeAliases: List<NodeAlias>, initialSql: String): SqlMeta {
        val flowState = stateController.readState { it }

        // foldRight applies aliases from last to first, each step receiving the SQL produced so
        // far. With aliases [a, b], b rewrites initialSql and then a rewrites that result.
        val resultSql = nodeAliases.foldRight(initialSql) { (nodeId, nodeAlias), acc ->
            val node = flowState.compiledGraph.nodeByIdOrNull(nodeId)?.nodeReference

            // An alias whose node id is not in the compiled graph is logged and skipped, leaving
            // the SQL unchanged for the next alias.
            if (node == null) {
                logger.info { "Node alias $nodeAlias couldn't be processed" }
                return@foldRight acc
            }

            nodeQueryManager.processSQL(
                nodeReference = node,
                nodeAlias = nodeAlias,
                sql = acc
            )
        }

        logger.info { "Fetch meta for sql: $resultSql" }

        return databaseMetaFetcher.sqlMeta(
            sql = resultSql
        )
    }

    private companion object {
        private val logger = KotlinLogging.logger {  }
        private const val SERVER_PRIORITY_INCREMENT_EPOCH = 2
    }
}
