/*
 * Sets up one design run for a flow and tears it down again. The constructor first blocks until a
 * closure, given the sync-server connection timeout and this instance, yields the flow graph with
 * memory. It then settles the flow name in the settings, compiles the initial graph and stores the
 * result in the state controller. Next it hands suppliers that read from that controller to the
 * recalculation and draft processors, seeds the node states, and subscribes to committed flow
 * changes. When the lifetime terminates, a separate scope runs cleanupOnTermination, which saves
 * the graph only outside test mode and only after at least one update, then drops the flow's
 * tables.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_IO_SUBSCRIPTION
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.coroutines.launchInWithLogException
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.graph.settings.flow.commonSettings
import ai.garrovio.types.graph.settings.flow.exactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

import org.jetbrains.annotations.TestOnly

/**
 * The state controller is the single owner of the current flow state and compiled graph; the other
 * managers are wired to read it after construction.
 */
class DesignRunInstance(
    lifetime: Lifetime,
    draftNodeProcessor: DraftNodeProcessor,
    val stateController: DesignRunStateController,
    val subscriptions: DesignRunSubscriptionManager,
    val updates: DesignRunUpdateManager,
    val compilation: DesignRunCompilationManager,
    val queries: DesignRunQueryManager,
    internal val flowManager: FlowManager,
    flowSettingsManager: FlowSettingsManager,
    private val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val nodesRecalculation: NodesRecalculationProcessor,
    private val designRunTableManager: DesignRunTableManager
) {
    init {
        logger.info { "Instantiate Design Run Instance: ${flowIdDisplayString}" }

        // The termination handler is attached before the blocking load, so it is registered from
        // the very start of construction.
        setupTermination(lifetime)

        val timeout = GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT
        // runBlocking holds the constructing thread until the closure returns, so building an
        // instance is a blocking call.
        val flowState: FlowGraphWithMemory = runBlocking(block = DesignRunInstanceClosure(timeout, this))

        val exactFlowSettings = flowState.flowGraph.exactFlowSettings
        val flowNameFromFlowGraph = flowState.flowGraph.name
        // An empty graph name falls back to the name already in the settings: a graph named ""
        // with settings name "Sales" keeps "Sales", while a graph named "Q3" gives "Q3".
        val flowNameToUpdate = flowNameFromFlowGraph.takeUnless { it.isEmpty() }
            ?: exactFlowSettings.commonSettings.flowName
        // The builders start from the existing settings and common settings, so only flowName is
        // replaced.
        val updatedSettings = exactFlowSettings(exactFlowSettings) {
            this.commonSettings = commonSettings(exactFlowSettings.commonSettings) {
                this.flowName = flowNameToUpdate
            }
        }

        val updatedFlowSettings = flowSettingsManager.withExactFlowSettings(
            flowId = flowId,
            exactFlowSettings = updatedSettings
        )

        // Compilation returns both the adjusted flow state and the compiled graph, and the two are
        // stored together.
        val (updatedFlowState, compiledGraph) = compilation.setupInitialGraphState(
            initialFlowState = flowState,
            flowSettings = updatedFlowSettings
        )

        // This must happen before any processor or subscription below reads the controller, since
        // they take the graph, memory and compiled graph from it.
        stateController.state = DesignRunInstanceState(
            flowState = updatedFlowState,
            compiledGraph = compiledGraph
        )

        // Bound references to the controller are passed instead of values, so each call sees the
        // state at call time and not a snapshot from construction.
        nodesRecalculation.init(
            DesignRunInstanceClosure2(compilation),
            stateController::graphMemory,
            stateController::graphDeclaration
        )

        draftNodeProcessor.init(
            graphDeclarationSupplier = stateController::graphDeclaration,
            updateGraphWithCommitResult = DesignRunInstanceClosure6(updates)
        )

        // Every node of the compiled graph gets a state entry up front, before any change can
        // batch states for it.
        nodeStatesStorage.initStates(compiledGraph.allNodes.map { it.nodeReference })

        // Launched on its own lifetime-bound scope, so the constructor does not wait for the old
        // tables to be removed.
        buildAppDefaultCoroutineScope(
            name = "AppGCInit(${flowIdDisplayString})",
            logger = logger,
            lifetime = lifetime,
            dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK
        ).launch {
            // delete previous tables created with the same flowId
            designRunTableManager.cleanTablesFor(flowId = flowId)
        }

        // Subscribed last, once the state exists, because incoming changes read
        // stateController.compiledGraph.
        setupFlowUpdatesSubscription(
            lifetime = lifetime,
            parentScope = stateController.coroutineScope
        )
    }

    private companion object {
        private val logger: KLogger = KotlinLogging.logger { }
    }

    /**
     * Both getters read the controller on every access rather than caching a value.
     */
    internal val flowId: FlowId get() = stateController.flowId
    private val flowIdDisplayString: String get() = stateController.flowIdDisplayString

    private fun setupTermination(lifetime: Lifetime) {
        lifetime.onTerminationIfAlive {
            logger.info { "DesignRunInstance($flowIdDisplayString) termination started" }

            // This scope is not tied to the lifetime, because that lifetime is already terminating
            // and would stop the cleanup.
            val coroutineScope = buildAppDefaultCoroutineScope(
                name = "DesignRunInstance($flowIdDisplayString) terminator",
                logger = logger,
                dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK
            )

            coroutineScope.launch(block = DesignRunInstanceSetupTerminationClosure1x2(this@DesignRunInstance))

            // The handler lambda ends with an explicit Unit so that it yields no other value.
            Unit
        }
    }

    internal suspend fun cleanupOnTermination() {
        logger.debug { "DesignRunInstance($flowIdDisplayString) clean job started" }

        // The graph is saved only when the instance is not in test mode and at least one update
        // was made, so an unchanged or test run is never written back.
        if (stateController.isTest.get() == false && stateController.updatedAtLeastOnce.get()) {
            // NonCancellable lets the save finish even if the terminator coroutine is cancelled
            // partway through.
            withContext(NonCancellable) {
                flowManager.updateFlow(
                    flowId = flowId,
                    name = stateController.state.flowState.flowGraph.name,
                    newGraphDeclaration = stateController.graphDeclaration,
                )
            }
        }

        // Tables are removed whether or not the graph was saved.
        designRunTableManager.cleanTablesFor(flowId = flowId)

        logger.info { "DesignRunInstance($flowIdDisplayString) clean job was finished" }
    }

    private fun setupFlowUpdatesSubscription(
        lifetime: Lifetime,
        parentScope: CoroutineScope
    ) {
        val callerClazz = "FlowGraphUpdate($flowIdDisplayString)"
        // The supervisor job is a child of the controller's scope, so cancelling that scope stops
        // the subscription, while one failing child does not cancel its siblings.
        val coroutineScope = buildAppSupervisorCoroutineScope(
            name = callerClazz,
            logger = logger,
            lifetime = lifetime,
            dispatcher = getCoroutineScopeDispatcher(APP_DISPATCHERS_IO_SUBSCRIPTION),
            job = SupervisorJob(parent = parentScope.coroutineContext.job)
        )

        subscriptions.subscribeFlowChanged("CommitFlowGraphChanges")
            .onEachWithTryCatch(logger = logger) { changes ->
                val graphChanges = changes.graphChangeSet
                val memoryChanges = changes.memoryChangeSet

                logger.info {
                    "Update flow graph($flowIdDisplayString) with number of changes: " + "${graphChanges.changesCount()}, " + "memory: ${memoryChanges.changesCount()}"
                }

                // The graph change set is always committed, even when it is empty, and it is
                // wrapped as a one-element list.
                updates.commitChangeSet(listOf(graphChanges))

                // Only memory changes lead to state refresh and recalculation; graph-only changes
                // end after the commit.
                if (memoryChanges.isNotEmpty()) {
                    val nodesWithChangedDictionaries = memoryChanges.nodesWithChangedDictionaries
                    nodeStatesStorage.batchNodeStates(
                        nodeReferences = nodesWithChangedDictionaries.mapNotNullTo(HashSet()) {
                            stateController.compiledGraph.nodeByIdOrNull(id = it)?.nodeReference
                        },
                        explicitlyShouldRefresh = true
                    )

                    // Recalculation receives the full id set, including ids that had no node
                    // reference above.
                    nodesRecalculation.addNodesRefreshInQueue(
                        nodesToRefresh = nodesWithChangedDictionaries,
                        reason = "updateGraphMemory($flowIdDisplayString)"
                    )
                }
            }
            .shareIn(scope = coroutineScope, started = SharingStarted.Eagerly)
            .launchInWithLogException(scope = coroutineScope, log = logger, message = callerClazz)
    }

    private fun getCoroutineScopeDispatcher(dispatcher: CoroutineDispatcher): CoroutineDispatcher {
        // The controller scope's own dispatcher takes precedence, and the given dispatcher is used
        // only when that scope has none.
        return stateController.coroutineScope.coroutineContext[CoroutineDispatcher] ?: dispatcher
    }

    /**
     * Recalculate subflow nodes
     */
    suspend fun processSubflowNodes(
        nodesToRecalculate: NodesToRecalculate, parentCompiledGraph: CompiledGraph, nodeProcessingStorage: NodeProcessingStorage
    ) {
        logger.info { "Process subflow nodes started: ${nodesToRecalculate.reason}" }

        // Called with waitProcessing = true, and the finish message is logged only after this call
        // returns.
        nodesRecalculation.processNodes(
            nodesToRecalculate = nodesToRecalculate,
            parentCompiledGraph = parentCompiledGraph,
            parentNodeProcessingStorage = nodeProcessingStorage,
            waitProcessing = true
        )

        logger.info { "Process subflow nodes finished: ${nodesToRecalculate.reason}" }
    }

    @TestOnly
    fun getSubscriptions_2(): Map<NodeId, AtomicInteger> {
        return nodeStatesStorage.subscriptions()
    }

    fun markToDelete() {
    }

    fun turnOnTestMode() {
        // Once set, cleanupOnTermination skips saving the graph, so this must be called before the
        // lifetime terminates to take effect.
        stateController.isTest.set(true)
    }
}
