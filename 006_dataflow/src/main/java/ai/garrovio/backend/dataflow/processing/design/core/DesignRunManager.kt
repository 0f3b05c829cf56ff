/*
 * Routes each design-run operation for a flow to that flow's DesignRunInstance, which it gets from
 * DesignRunProvider by flow id. Changes go to the instance's updates manager and reads go to its
 * queries manager. Every suspend method except processSubflowNodes switches to the shared
 * flowUpdateContext dispatcher before the instance lookup, so the lookup and the delegated call
 * both run there. runExternalCallExecution and getDesignRunWithCleanup are plain functions and run
 * on the caller's thread.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.api.types.webscoket.DesignRunExternalCallPayload
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunGraphNodeUpdater
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.FlowGraphWithMetaMemory
import ai.garrovio.graph.flow.GraphMetaMemory
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.graph.DesignRunChangeNodePayload
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Facade for design run operations.
 * Primary constructor holds only injected dependencies.
 */
class DesignRunManager(
    internal val designRunProvider: DesignRunProvider,
    internal val designRunGraphNodeUpdater: DesignRunGraphNodeUpdater,
    internal val flowSettingsManager: FlowSettingsManager
) {

    /**
     * Dispatcher on which the flow operations are executed.
     */
    private val flowUpdateContext: CoroutineDispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK

    /**
     * Runs the graph change sets, memory change sets and epoch on flowUpdateContext through a
     * separate closure object that also holds this manager. Either half of the returned pair may
     * be null.
     */
    suspend fun makeFlowUpdates(
        flowId: FlowId,
        graphChanges: List<TransactionChangeSet>,
        memoryChanges: List<MemoryChangeSet>,
        epoch: Int
    ): Pair<GraphDeclaration?, GraphMetaMemory?> = withContext(
        flowUpdateContext,
        DesignRunManagerMakeFlowUpdatesClosure2(this, flowId, graphChanges, memoryChanges, epoch)
    )

    /**
     * Обновляет название flow для graph update.
     */
    suspend fun updateFlowName(flowId: FlowId, name: String) = withContext(flowUpdateContext) {
        // The lookup runs inside withContext, so finding the instance and changing its name both
        // happen on flowUpdateContext.
        val container = designRun(flowId)
        val updateManager = container.updates

        updateManager.updateFlowName(name)
    }

    /**
     * Обновляет flow settings для graph update.
     */
    suspend fun updateFlowSettings(flowId: FlowId, settings: ExactFlowSettings) = withContext(flowUpdateContext) {
        // Same pattern as updateFlowName: look up the instance on the dispatcher, then hand the
        // settings to its updates manager.
        val container = designRun(flowId)
        val updateManager = container.updates

        updateManager.updateFlowSettings(settings)
    }

    suspend fun refreshDataSource(
        flowId: FlowId,
        nodeIds: List<NodeId>
    ): List<RefreshDataSourceResult> = withContext(flowUpdateContext) {
        // Reads go through the queries manager. The result list is whatever it returns for the
        // given node ids, including when nodeIds is empty.
        val container = designRun(flowId)
        val queryManager = container.queries

        queryManager.refreshDataSource(nodeIds)
    }

    suspend fun getFlowVersion(
        flowId: FlowId,
        versionId: FlowVersionId? = null
    ): FlowGraphWithMetaMemory {
        // A null versionId is passed unchanged to evaluateFlowGraph, and that call decides which
        // version it means.
        return withContext(flowUpdateContext) {
            val container = designRun(flowId)
            val queryManager = container.queries

            queryManager.evaluateFlowGraph(versionId)
        }
    }

    /**
     * Makes no instance lookup here. The flow id and markToDelete go straight to the provider, on
     * the same dispatcher as the other calls.
     */
    suspend fun closeScope(flowId: FlowId, markToDelete: Boolean = false) =
        withContext(flowUpdateContext) { designRunProvider.closeDesignRunContainer(flowId, markToDelete) }

    suspend fun saveDestinationNodeFile(
        flowId: FlowId,
        nodeId: NodeId
    ) = withContext(flowUpdateContext) {
        // Saves the file for a single destination node through the updates manager, after the
        // usual lookup on the dispatcher.
        val container = designRun(flowId)
        val updateManager = container.updates

        updateManager.saveDestinationNodeFile(nodeId)
    }

    /**
     * Gets DesignRun instance and registers termination callback
     */
    fun getDesignRunWithCleanup(flowId: FlowId, disposeTask: () -> Unit = {}): DesignRunInstance {
        // The instance is fetched before the terminate callback is registered. If the lookup
        // throws, no callback is left registered for the flow.
        val container = designRun(flowId)

        designRunProvider.onTerminateDesignRunInstance(flowId, disposeTask)
        return container
    }

    suspend fun processSubflowNodes(
        flowId: FlowId,
        nodesToRecalculate: NodesToRecalculate,
        parentCompiledGraph: CompiledGraph,
        nodeProcessingStorage: NodeProcessingStorage
    ) {
        // This method does not switch to flowUpdateContext. Both the lookup and the subflow
        // processing run on whatever context the caller is already using.
        val container = designRun(flowId)
        container.processSubflowNodes(nodesToRecalculate, parentCompiledGraph, nodeProcessingStorage)
    }

    suspend fun updateNode(
        payload: DesignRunChangeNodePayload
    ) {
        // Only the payload and this manager go into the closure, so the target flow must come from
        // the payload itself.
        withContext(flowUpdateContext, DesignRunManagerUpdateNodeClosure2(payload, this))
    }

    fun runExternalCallExecution(payload: DesignRunExternalCallPayload): Flow<BatchTaskProgressState> {
        val flowId = payload.flowId
        val nodeId = payload.nodeId
        // The executor is looked up at call time on the caller's thread, not later when the
        // returned Flow is collected.
        val executor = designRunProvider.getDesignRunCallExecutor(flowId)

        return executor.runExternalCallFlow(payload.updateMode, nodeId)
    }

    suspend fun resetTableDataCache(flowId: FlowId, nodeId: NodeId) = withContext(flowUpdateContext) {
        // Clears the cached table data for one node through the updates manager, after the lookup
        // on the dispatcher.
        val container = designRun(flowId)
        val updateManager = container.updates

        updateManager.resetTableDataCache(nodeId)
    }

    internal companion object {

        internal val logger = KotlinLogging.logger { }
    }

    /**
     * Gets an existing DesignRun instance.
     */
    internal fun designRun(flowId: FlowId): DesignRunInstance = designRunProvider.getDesignRun(flowId)

    /**
     * Unlike most lookups here, this one does not switch dispatcher; it asks the provider
     * directly.
     */
    internal fun stateController(flowId: FlowId): DesignRunStateController =
        designRunProvider.getStateController(flowId)
}
