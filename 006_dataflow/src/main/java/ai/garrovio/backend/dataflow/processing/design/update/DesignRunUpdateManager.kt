/*
 * Applies edits to a design run's flow (name, settings, graph declaration and graph memory) and
 * keeps in-memory state, storage and dependent nodes in step. Each edit first replaces the state
 * through stateController.updateState, while saving to flowManager is enqueued on
 * asyncUpdateTaskQueue so callers do not wait on storage. Graph edits are committed through
 * graphManager and then applied by updateGraphDeclaration. That method skips stale graphs, marks
 * successors of deleted nodes for refresh, swaps the declaration and then either queues
 * recompilation or compiles at once. Memory edits fold change sets into a new GraphMemory and can
 * queue refreshes of affected nodes, and committed transactions are emitted on
 * flowGraphChangedQueue for subscribers.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunInstanceState
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.tools.multithread.emitWithRunBlockingTimeoutAndLog
import ai.garrovio.tools.multithread.emitWithTimeoutAndLog
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

/**
 * Manages updates to design run state including flow metadata, graph transactions,
 * and graph changes. Also handles graph state persistence.
 */
class DesignRunUpdateManager(
    internal val stateController: DesignRunStateController,
    internal val flowManager: FlowManager,
    private val graphManager: GraphManager,
    private val designTableLoader: DesignTableLoader,
    private val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val nodesRecalculation: NodesRecalculationProcessor,
    private val draftNodeProcessor: DraftNodeProcessor,
    private val compilationProvider: () -> DesignRunCompilationManager,
) {
    /**
     * The new name is visible in state at once, and storage is updated later by the queued task.
     */
    suspend fun updateFlowName(name: String) {
        stateController.updateState { state -> state.stateWithFlowName(name) }

        // The task reads graphDeclaration when it runs, not when it is enqueued, so it saves
        // whatever graph is current at that moment together with the new name.
        stateController.asyncUpdateTaskQueue.enqueue("Update Flow Name: ${stateController.flowIdDisplayString}, set to $name") {
            stateController.updatedAtLeastOnce.set(true)
            flowManager.updateFlow(stateController.flowId, name, stateController.graphDeclaration)
        }
    }

    /**
     * Follows the same pattern as updateFlowName: state changes first, and the save is enqueued
     * afterwards.
     */
    suspend fun updateFlowSettings(settings: ExactFlowSettings) {
        stateController.updateState { state -> state.stateWithFlowSettings(settings) }

        stateController.asyncUpdateTaskQueue.enqueue("Update Flow Settings: ${stateController.flowIdDisplayString}") {
            stateController.updatedAtLeastOnce.set(true)
            // The name is read from state inside the task, so a rename applied before the task
            // runs is saved along with the settings.
            val name = stateController.state.flowState.flowGraph.name
            flowManager.updateFlow(
                stateController.flowId,
                name,
                stateController.graphDeclaration,
                flowSettings = settings,
            )
        }
    }

    /**
     * Builds the change set at once against the current declaration, then returns without waiting.
     * The commit runs later in the controller's coroutine scope with an empty memory change set.
     */
    fun commitGraphTransactionBuilder(
        description: String,
        builder: GraphTransaction.() -> Unit,
    ) {
        val changeSet = graphManager.transactionWithChangeSet(stateController.graphDeclaration, builder)
        stateController.coroutineScope.launch {
            commitGraphTransaction(description, changeSet, MemoryChangeSet.empty)
        }
    }

    /**
     * Same as commitGraphTransactionBuilder, except that the caller's memory changes go along with
     * the transaction.
     */
    fun commitGraphTransactionBuilderWithMemory(
        description: String,
        builder: GraphTransaction.() -> Unit,
        memoryChanges: MemoryChangeSet,
    ) {
        val changeSet = graphManager.transactionWithChangeSet(stateController.graphDeclaration, builder)
        stateController.coroutineScope.launch {
            commitGraphTransaction(description, changeSet, memoryChanges)
        }
    }

    suspend fun commitGraphTransaction(
        description: String,
        transaction: TransactionChangeSet,
        memoryChanges: MemoryChangeSet,
    ) {
        logger.debug { "Make graph changes, reason: $description" }
        // Memory is applied first with refreshNodes = false, so no node refresh is queued here.
        // The combined transaction and memory set is then handed to subscribers.
        updateGraphMemory(listOf(memoryChanges), refreshNodes = false)
        updateGraphWithCommitResultSuspend(
            GraphAndMemoryChangeSet(transaction, memoryChanges),
        )
    }

    /**
     * Folds the non-empty change sets left to right onto the current declaration. With sets A,
     * empty, B the result is commit(commit(current, A), B). The save is enqueued, then the graph
     * is applied to state, and the folded graph is returned whether or not updateGraphDeclaration
     * accepted it.
     */
    suspend fun commitChangeSet(
        changeSets: List<TransactionChangeSet>,
        exactFlowSettings: ExactFlowSettings? = null,
    ): GraphDeclaration {
        var newGraph = stateController.graphDeclaration
        changeSets.filter { it.isNotEmpty() }.forEach {
            newGraph = graphManager.commitChangeSet(newGraph, it)
        }

        // The queued save captures newGraph itself. exactFlowSettings defaults to null when the
        // caller gives none.
        stateController.asyncUpdateTaskQueue.enqueue("Save Graph Updates") {
            stateController.updatedAtLeastOnce.set(true)
            val name = stateController.state.flowState.flowGraph.name
            flowManager.updateFlow(
                stateController.flowId,
                name,
                newGraph,
                flowSettings = exactFlowSettings,
            )
        }

        val time =
            measureTimedValue {
                // When isTest is true, recompileNodes is false, so the graph is compiled inline
                // instead of being queued.
                updateGraphDeclaration(newGraph, !stateController.isTest.get())
            }.duration
        // Slow graph updates are reported as warnings
        if (time > 100.milliseconds) {
            logger.warn(DesignRunUpdateManagerClosure(time))
        }
        return newGraph
    }

    /**
     * Replaces the whole memory in state and returns the same instance. It neither saves nor
     * refreshes anything.
     */
    fun updateGraphMemory(memory: GraphMemory): GraphMemory {
        stateController.updateState { state -> state.stateWithGraphMemory(memory) }
        logger.debug { "updated memory: ${memory.display()}" }
        return memory
    }

    fun updateGraphMemory(
        changes: List<MemoryChangeSet>,
        refreshNodes: Boolean = true,
    ): GraphMemory {
        if (changes.isEmpty()) {
            if (changes.any { it.isNotEmpty() }) {
                logger.warn {
                    "DesignRunInstance(${stateController.flowIdDisplayString}): " +
                        "Empty memory change set while updateGraphMemory"
                }
                return stateController.graphMemory
            }
        }
        // Starts from the current memory, and each change set is applied to the result of the
        // previous one. For an empty list the current memory is set again and still queued for
        // saving.
        val newMemory = AtomicReference<GraphMemory?>(stateController.graphMemory)
        changes.forEach { changeSet ->
            newMemory.set(changeSet.apply(newMemory.get()!!))
        }
        // State is updated synchronously, before any save or refresh, so readers right after this
        // call see the new memory.
        updateGraphMemory(newMemory.get()!!)

        // Saving and refreshing run in a launched coroutine, so the method returns before either
        // has been queued.
        stateController.coroutineScope.launch {
            stateController.asyncUpdateTaskQueue.enqueue(
                "Save Graph Memory Updates",
                DesignRunUpdateManagerUpdateGraphMemoryClosure6x1(this@DesignRunUpdateManager, newMemory),
            )

            if (refreshNodes) {
                // The refresh set is the union of nodesWithChangedDictionaries over all change
                // sets, so a node named by several sets is queued once.
                val nodesWithMemoryChange =
                    buildSet {
                        changes.forEach {
                            addAll(it.nodesWithChangedDictionaries)
                        }
                    }
                nodesRecalculation.addNodesRefreshInQueue(
                    nodesWithMemoryChange,
                    "updateGraphMemory(${stateController.flowIdDisplayString})",
                )
            }
        }
        return newMemory.get()!!
    }

    suspend fun refreshGraph() {
        // Memory is reloaded from flowManager and replaces the state's memory without going
        // through change sets.
        val flowMemory = flowManager.getGraphMemory(stateController.flowId)
        updateGraphMemory(flowMemory)
        val allNodes = stateController.graphDeclaration.allNodes
        // Every node in allNodes gets its table cache reset, and its id is collected so that all
        // nodes are queued for refresh together.
        val nodesToRefresh = allNodes.mapTo(hashSetOf()) { node ->
            designTableLoader.resetTableDataCache(node.id)
            node.id
        }
        nodesRecalculation.addNodesRefreshInQueue(
            nodesToRefresh,
            "RefreshGraph(${stateController.flowIdDisplayString})",
            true,
        )
    }

    /**
     * The order matters: stale graphs are rejected, successors of deleted nodes are marked while
     * the old compiled graph is still in place, the state is swapped, states of deleted nodes are
     * removed, and then compilation runs.
     */
    suspend fun updateGraphDeclaration(
        newGraph: GraphDeclaration,
        recompileNodes: Boolean = true,
    ) {
        if (checkGraphIsNewerThanState(newGraph)) return
        logger.info {
            "Update GraphDeclaration(${stateController.flowIdDisplayString}, " +
                "graphDeclarationEpoch = ${newGraph.epoch})"
        }
        val oldNodes = stateController.graphDeclaration.nodes
        val newNodes = newGraph.nodes

        // Only ids that disappear count. For old ids {a, b, c} and new ids {a, c, d}, the deleted
        // set is {b} and countDeleted is 1, while the added d is ignored.
        val countDeleted = (oldNodes.keys - newNodes.keys).size
        if (countDeleted > 0) {
            // The tracking is taken before the declaration is replaced at the state update below.
            val outdatedCompiledGraphTracking = stateController.compiledGraph.compileGraphTracking()
            val excludeNodesFromUpdates =
                oldNodes.values.asSequence()
                    .map(DesignRunUpdateManagerUpdateGraphDeclarationClosure3)
                    .filterNot(DesignRunUpdateManagerUpdateGraphDeclarationClosure4(newNodes))
            // Successors are gathered into a HashSet, so a node downstream of several removed
            // nodes is reset only once.
            val forcesUpdates =
                hashSetOf<CompiledNode>().apply {
                    excludeNodesFromUpdates.forEach { excludedNodeId ->
                        addAll(outdatedCompiledGraphTracking.allSuccessors(excludedNodeId))
                    }
                }

            // Each affected successor has its table cache cleared and is explicitly put into the
            // refresh state.
            forcesUpdates.forEach { node ->
                designTableLoader.resetTableDataCache(node.id)
                nodeStatesStorage.explicitlySetRefreshStateNode(node.nodeReference)
            }
        }

        stateController.updateState { state -> state.stateWithGraphDeclaration(newGraph) }

        if (countDeleted > 0) {
            // The same difference is recomputed here, after the swap, to drop the stored states of
            // the deleted nodes in one batch.
            val explicitlyDeleteNodes = oldNodes.keys - newNodes.keys
            logger.info { "Delete nodes update state: $explicitlyDeleteNodes" }
            nodeStatesStorage.removeBatch(explicitlyDeleteNodes)
        }

        // When true, recompilation is queued with a reason that carries the epoch. When false, the
        // compilation manager is fetched from the provider on each call and compiles immediately.
        if (recompileNodes) {
            nodesRecalculation.addRecompilationInQueue(
                "updateGraphDeclaration(${stateController.flowIdDisplayString}, " +
                    "graphDeclarationEpoch=${newGraph.epoch})",
            )
        } else {
            compilationProvider().compileAndUpdateGraph()
        }
    }

    /**
     * A return of true means the update must be skipped. A graph with the same epoch that is also
     * equal is skipped. A graph with the same epoch that differs is logged and then checked
     * further. A graph for which isOlderThan holds is skipped, and anything else returns false.
     */
    internal fun checkGraphIsNewerThanState(newGraph: GraphDeclaration): Boolean {
        if (newGraph.sameOld(stateController.graphDeclaration)) {
            logger.debug { "Trying to update graph with same epoch = ${newGraph.epoch}, skip" }
            if (newGraph == stateController.graphDeclaration) {
                return true
            }
            logger.error {
                "Inconsistent state, detected different graph but with same epoch = ${newGraph.epoch}, " +
                    "we have to compile it anyway"
            }
            logger.warn {
                "NewGraph = $newGraph\n" +
                    "OldGraph = ${stateController.graphDeclaration}"
            }
        }

        if (newGraph.isOlderThan(stateController.graphDeclaration)) {
            logger.warn { "New graph older than current graph declaration, error, do not update graph" }
            return true
        }
        return false
    }

    /**
     * Blocking variant: it emits under runBlocking with the default subscription timeout and does
     * nothing for an empty change set.
     */
    internal fun updateGraphWithCommitResult(changeSet: GraphAndMemoryChangeSet) {
        if (!changeSet.isEmpty()) {
            logger.emitWithRunBlockingTimeoutAndLog(SubscriptionManagerConfig.defaultSubscriptionTimeout) {
                stateController.flowGraphChangedQueue.emit(changeSet)
            }
        }
    }

    /**
     * Suspending counterpart of updateGraphWithCommitResult, with the same empty check and
     * timeout.
     */
    internal suspend fun updateGraphWithCommitResultSuspend(changeSet: GraphAndMemoryChangeSet) {
        if (changeSet.isEmpty()) return
        logger.emitWithTimeoutAndLog(SubscriptionManagerConfig.defaultSubscriptionTimeout) {
            stateController.flowGraphChangedQueue.emit(changeSet)
        }
    }

    suspend fun saveDestinationNodeFile(nodeId: NodeId) {
        // The node is looked up in the compiled graph, not in the declaration.
        val node = stateController.compiledGraph.nodeById(nodeId)
        draftNodeProcessor.saveDestinationNodeFile(node)
    }

    suspend fun resetTableDataCache(nodeId: NodeId) {
        // Returns silently when the compiled graph has no node with this id. Otherwise the node's
        // cache is reset, it is marked for refresh, and it alone is queued.
        val compiledNode = stateController.compiledGraph.nodeByIdOrNull(nodeId) ?: return

        designTableLoader.resetTableDataCache(nodeId)
        nodeStatesStorage.explicitlySetRefreshStateNode(compiledNode.nodeReference)
        nodesRecalculation.addNodesRefreshInQueue(
            setOf(nodeId),
            "resetTableDataCache($nodeId)",
        )
    }

    /**
     * Each of these helpers rebuilds the state by nested copy, changing one field and keeping all
     * others.
     */
    private fun DesignRunInstanceState.stateWithFlowName(name: String): DesignRunInstanceState =
        copy(
            flowState =
                flowState.copy(
                    flowGraph = flowState.flowGraph.copy(name = name),
                ),
        )

    private fun DesignRunInstanceState.stateWithFlowSettings(settings: ExactFlowSettings): DesignRunInstanceState =
        copy(
            flowState =
                flowState.copy(
                    flowGraph =
                        flowState.flowGraph.copy(
                            exactFlowSettings = settings,
                        ),
                ),
        )

    private fun DesignRunInstanceState.stateWithGraphMemory(memory: GraphMemory): DesignRunInstanceState =
        copy(flowState = flowState.copy(memory = memory))

    /**
     * Only the graph inside flowGraph is replaced, so the name and settings stay unchanged.
     */
    private fun DesignRunInstanceState.stateWithGraphDeclaration(graph: GraphDeclaration): DesignRunInstanceState =
        copy(flowState = flowState.copy(flowGraph = flowState.flowGraph.copy(graph = graph)))

    private companion object {
        private val logger = KotlinLogging.logger { }
    }
}
