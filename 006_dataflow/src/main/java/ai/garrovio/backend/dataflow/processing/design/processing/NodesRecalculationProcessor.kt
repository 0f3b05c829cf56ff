/*
 * Queues and runs recalculation of a flow's design-time graph nodes, using two debounced
 * SelfRecoverFlow queues. Refresh and recompilation requests go onto the recompilation queue,
 * whose steps get the graph compiler and the memory and declaration suppliers. emitRecalculation
 * picks nodes whose stored state is missing, not OK, outdated or flagged for refresh. It orders
 * them, marks their states as fetching or stale, and emits a NodesToRecalculate bundle onto the
 * node queue; processNodes hands such a bundle to DraftNodeProcessor. init must run before either
 * add…InQueue method, and the error-hash cache and draft map persist across passes.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.common.tools.setupTracing
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.errors.Reason
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.core.graph.algorithms.topologicalSortBranchesReversed
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts
import ai.garrovio.tools.coroutines.mapWithTryCatch
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.ReentryCoroutine
import ai.garrovio.tools.multithread.SelfRecoverFlow
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.OkNodeState
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withTimeout

/**
 * Takes refresh requests for one flow, selects which compiled nodes need recalculation, and
 * dispatches them; flowId appears in queue names and log lines.
 */
class NodesRecalculationProcessor(
    internal val flowId: FlowId,
    private val coroutineScope: CoroutineScope,
    private val lifetime: Lifetime,
    internal val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val draftNodeProcessor: DraftNodeProcessor,
    internal val designTableLoader: DesignTableLoader,
) {

    companion object {
        val logger = KotlinLogging.logger {}
    }

    /**
     * Reentry coroutine on the same scope and lifetime, passed to draftNodeProcessor.processNodes
     * as the context that node processing runs in.
     */
    internal val recalculateScope = ReentryCoroutine(coroutineScope, lifetime, "Node processing")

    // if node id already in cache then we should not try calculate its changes
    private val dontRepeatErrorNodeCache =
        Cache
            .Builder<HashId, Boolean>()
            .maximumCacheSize(GarrovioConfig.cache.designDontRepeatErrorMaxCacheSize)
            .build()

    /**
     * Last draft flag seen for each node, written only by doWeNeedRefreshOnApply. Only source
     * nodes reach it, because of the short-circuit in nodesToProcessing.
     */
    private val wasDraftMap = mutableMapOf<NodeId, Boolean>()

    /**
     * Assigned only in init(); emitting before then fails with Kotlin's
     * UninitializedPropertyAccessException.
     */
    private lateinit var recompilationQueue:
        SelfRecoverFlow<FlowRefreshEvent, Triple<String, CompiledGraph, Boolean>>

    /**
     * Built on first use, which is the first emitProcessing call; the default synchronized lazy
     * creates it once.
     */
    private val nodesRecalculateQueue by lazy { setupNodeRecalculationFlow() }

    init {
        setupTracing("nodes-recalculation")
    }

    /**
     * Must be called once before addNodesRefreshInQueue or addRecompilationInQueue, since it
     * creates the recompilation queue they emit to.
     */
    fun init(
        graphCompiler: GraphCompiler,
        graphMemorySupplier: () -> GraphMemory,
        graphDeclarationSupplier: () -> GraphDeclaration
    ) {
        recompilationQueue =
            setupGraphRecompilationFlow(
                graphCompiler,
                graphMemorySupplier,
                graphDeclarationSupplier
            )
    }

    /**
     * Hands a bundle to draftNodeProcessor, which returns a job. With waitProcessing, it waits up
     * to WAIT_PROCESSING_TIMEOUT through a closure over that job. Every Exception,
     * CancellationException and Error is logged here, so none of them reaches the caller.
     */
    suspend fun processNodes(
        nodesToRecalculate: NodesToRecalculate,
        parentCompiledGraph: CompiledGraph? = null,
        parentNodeProcessingStorage: NodeProcessingStorage? = null,
        waitProcessing: Boolean = false
    ) {
        val reason = nodesToRecalculate.reason
        try {
            logger.debug { "Nodes processing start: $reason" }
            val job =
                draftNodeProcessor.processNodes(
                    nodesToRecalculate,
                    recalculateScope,
                    parentNodeProcessingStorage,
                    parentCompiledGraph
                )
            if (waitProcessing) {
                withTimeout(
                    GarrovioDesignRunTimeouts.WAIT_PROCESSING_TIMEOUT,
                    NodesRecalculationProcessorProcessNodesClosure3(job)
                )
            }
        } catch (e: CancellationException) {
            // A wait timeout also lands here, because TimeoutCancellationException is a
            // CancellationException; it is logged as a warning only.
            logger.warn(e) { "Nodes recalculation cancel exception: ${e.message}" }
        } catch (e: Exception) {
            logger.error(e) { "Nodes recalculation exception: $reason" }
        } catch (e: java.lang.Error) {
            logger.error(e) { "Nodes recalculation error: $reason" }
        }
    }

    /**
     * Orders the candidates with topologicalSortBranchesReversed over the compiled graph. It drops
     * hashIds already in the error cache and keeps nodes that are not OK (a missing state counts),
     * have a changed hash, or are flagged for refresh. It returns their ids in sorted order and
     * batch-updates their stored states.
     */
    private suspend fun predecessorsToProcess(
        toEnqueue: List<CompiledNode>,
        states: Map<NodeId, NodeState>,
        compiledGraph: CompiledGraph
    ): List<NodeId> {
        val nodesToFetch = mutableSetOf<DeclaredNodeReference>()
        val nodesToStale = mutableSetOf<DeclaredNodeReference>()
        // The sequence below is lazy, so the filters and the set-filling map run only when toList
        // pulls items.
        val nodes = topologicalSortBranchesReversed(toEnqueue, compiledGraph.asDirectedGraph())
        return nodes
            .asSequence()
            .filter { dontRepeatErrorNodeCache.get(it.hashId) == null }
            .filter {
                val nodeState = states[it.id]
                val isNotOkState = nodeState !is OkNodeState
                val isNodeChanged = nodeState?.currentHash != it.nodeReference.nodeHash
                // An error node is still kept on this pass, but its hashId is cached so later
                // passes skip it at the first filter.
                if (isNotOkState && nodeState is ErrorNodeState) {
                    dontRepeatErrorNodeCache.put(it.hashId, true)
                }
                isNotOkState || isNodeChanged || nodeStatesStorage.isNodeShouldBeRefreshed(it.nodeReference)
            }
            .map {
                val reference = it.nodeReference
                // Source nodes are batched as fetching; every other kept node is batched as stale.
                if (it is DeclaredSourceNode) {
                    nodesToFetch.add(reference)
                } else {
                    nodesToStale.add(reference)
                }
                it.id
            }
            .toList()
            .also {
                // Runs after toList has drained the sequence, so both sets are complete when they
                // are written to storage.
                nodeStatesStorage.batchNodeStates(
                    nodesToFetch,
                    isFetching = true
                )
                nodeStatesStorage.batchNodeStates(nodesToStale)
            }
    }

    /**
     * Emits a refresh event carrying specific node ids onto the recompilation queue. If emit stays
     * blocked past the subscription timeout, it logs and rethrows as IllegalStateException via
     * error(). The lazy logRow builds its text only when a log line needs it.
     */
    suspend fun addNodesRefreshInQueue(
        nodesToRefresh: Set<NodeId>,
        reason: String,
        refreshGraph: Boolean = false
    ) {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        val logRow = lazy(NodesRecalculationProcessorClosure(nodesToRefresh, this, reason))
        logger.debug(NodesRecalculationProcessorClosure2(timeout, logRow))
        try {
            withTimeout(timeout) {
                recompilationQueue.emit(FlowRefreshEvent(reason, refreshGraph, nodesToRefresh))
            }
        } catch (tce: TimeoutCancellationException) {
            logger.error(NodesRecalculationProcessorClosure3(timeout, tce, logRow))
            error(tce.message ?: "Error in emit with timeout($timeout): ${logRow.value}")
        }
        logger.debug(NodesRecalculationProcessorClosure4(timeout, logRow))
    }

    /**
     * Same pattern as addNodesRefreshInQueue, but the event carries no node ids.
     */
    suspend fun addRecompilationInQueue(reason: String, refreshGraph: Boolean = false) {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        val logRow = lazy { "Queue a flow recompilation ${flowId.display()}: $reason" }
        logger.debug(NodesRecalculationProcessorClosure6(timeout, logRow))
        try {
            withTimeout(timeout) {
                recompilationQueue.emit(FlowRefreshEvent(reason, refreshGraph))
            }
        } catch (tce: TimeoutCancellationException) {
            logger.error(NodesRecalculationProcessorClosure7(timeout, tce, logRow))
            error(tce.message ?: "Error in emit with timeout($timeout): ${logRow.value}")
        }
        logger.debug(NodesRecalculationProcessorClosure8(timeout, logRow))
    }

    /**
     * Emits a prepared bundle onto the node queue under the same timeout and rethrow rules; the
     * first call creates that queue.
     */
    suspend fun emitProcessing(nodesToRecalculate: NodesToRecalculate) {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        val logRow = lazy { "Queue a node recompilation (${flowId.display()}): ${nodesToRecalculate.reason}" }
        logger.debug(NodesRecalculationProcessorClosure10(timeout, logRow))
        try {
            withTimeout(timeout) { nodesRecalculateQueue.emit(nodesToRecalculate) }
        } catch (tce: TimeoutCancellationException) {
            logger.error(NodesRecalculationProcessorClosure11(timeout, tce, logRow))
            error(tce.message ?: "Error in emit with timeout($timeout): ${logRow.value}")
        }
        logger.debug(NodesRecalculationProcessorClosure12(timeout, logRow))
    }

    /**
     * Walks orderedNodes. A node flagged for refresh is returned at once, even if it is not
     * subscribed. Other nodes are kept only when subscribed and when the stored hash differs from
     * hashId or is missing, the state is not OK, or a draft toggle requires refresh.
     */
    private suspend fun nodesToProcessing(
        compiledGraph: CompiledGraph,
        doWeNeedRefreshOnApply: (NodeId) -> Boolean
    ): List<CompiledNode> {
        return compiledGraph.orderedNodes
            .mapNotNull { node ->
                val reference = node.nodeReference
                if (nodeStatesStorage.isNodeShouldBeRefreshed(reference)) {
                    return@mapNotNull node
                }

                val nodeId = node.id
                val nodeState = nodeStatesStorage.getOrNull(nodeId)
                // True when the stored hash equals the node's hashId. For example, an OkNodeState
                // with a matching hash and no draft toggle yields null below.
                val isRecalculationNeeded = nodeState?.currentHash == node.hashId
                // Highlighters are logged only for nodes with compile errors whose hash still
                // matches.
                if (!isRecalculationNeeded && node.hasErrors) {
                    logHighlighters(nodeId, node, compiledGraph)
                }

                // doWeNeedRefreshOnApply is called only for DeclaredSourceNode, so only source
                // nodes update wasDraftMap.
                val needRefreshOnApply = node is DeclaredSourceNode && doWeNeedRefreshOnApply(nodeId)
                val isNeededNewCalculation = !isRecalculationNeeded || (nodeState !is OkNodeState) || needRefreshOnApply
                // Unsubscribed nodes are dropped even when they need calculation, and their state
                // is not reset.
                if (isNeededNewCalculation && nodeStatesStorage.isSubscribed(nodeId)) {
                    if (needRefreshOnApply) {
                        nodeStatesStorage.resetNodeState(node.nodeReference, explicitlyShouldRefresh = true)
                    }

                    node
                } else {
                    null
                }
            }.toList()
    }

    /**
     * Logs a node's compile errors. It uses the subflow's highlighters when the node is a subflow
     * and those highlighters have entries for nodeId; otherwise it uses the parent graph's
     * highlighters.
     */
    private fun logHighlighters(nodeId: NodeId, node: CompiledNode, compiledGraph: CompiledGraph) {
        logger.warn { "Node $nodeId has compile errors: $node" }
        val highlighters =
            if (node is DeclaredSubflowNode &&
                node.subflowCompiledGraph?.highlighters != null
            ) {
                logger.warn { "Subflow $nodeId has compile errors" }
                val subflowHighlighters =
                    requireNotNull(node.subflowCompiledGraph?.highlighters) {
                        "SubflowCompiledGraph has no highlighters: ${node.subflowCompiledGraph}"
                    }
                // A subflow without entries for this node falls back to the parent graph's
                // highlighters.
                if (!subflowHighlighters.haveHighlightersForNodeId(nodeId)) {
                    compiledGraph.highlighters
                } else {
                    subflowHighlighters
                }
            } else {
                compiledGraph.highlighters
            }
        // Dumps this node's highlighters when any exist; otherwise lists every node highlighter
        // for context.
        if (highlighters.haveHighlightersForNodeId(nodeId)) {
            logger.debug { "Dump highlighters: ${highlighters.dumpByNode(nodeId)}" }
        } else {
            logger.debug { "No highlighters for node: $nodeId, all highlighters: ${highlighters.allNodeHighlighters}" }
        }
    }

    private fun doWeNeedRefreshOnApply(nodeId: NodeId, draftNodes: Set<NodeId>): Boolean {
        // draftNodes is a carrier of actual draft nodes
        // now we should decide for this particular node, do We need refresh on apply or not
        // if we switch between draft and not draft states,
        // then we should refresh this node
        val isDraft = draftNodes.contains(nodeId)
        // put returns the previous flag, or null the first time a node is seen.
        val wasDraft = wasDraftMap.put(nodeId, isDraft)
        // First sighting with isDraft=false gives false != null, so true and a refresh follows. A
        // repeat false gives false. A switch to draft gives true != false, so true.
        return isDraft != wasDraft
    }

    /**
     * Picks nodes to process, then reads a state snapshot after nodesToProcessing may have reset
     * some states. It reduces the nodes with predecessorsToProcess and emits them as one bundle,
     * or replays the current states when nothing is left.
     */
    internal suspend fun emitRecalculation(
        reason: Reason,
        compiledGraph: CompiledGraph,
        memory: GraphMemory,
        draftNodes: Set<NodeId>,
        refreshGraph: Boolean
    ) {
        val toEnqueue =
            nodesToProcessing(compiledGraph) { doWeNeedRefreshOnApply(it, draftNodes) }
        val states = nodeStatesStorage.getSnapshot()
        val toProcessSorted = predecessorsToProcess(toEnqueue, states, compiledGraph)
        // With nothing to recalculate, the stored states are replayed and no bundle is emitted.
        if (toProcessSorted.isEmpty()) {
            logger.info { "No nodes to recalculation" }
            nodeStatesStorage.replayStates()
            return
        }

        val nodesToRecalculateBundle =
            NodesToRecalculate(
                compiledGraph = compiledGraph,
                graphTracking = compiledGraph.compileGraphTracking(),
                memory = memory,
                draftNodes = draftNodes,
                nodes = toProcessSorted,
                reason = reason,
                refreshGraph = refreshGraph
            )
        // Can throw IllegalStateException on emit timeout, in which case the info log below is not
        // reached.
        emitProcessing(nodesToRecalculateBundle)
        logger.info { "Nodes to recalculate: $toProcessSorted" }
    }

    /**
     * Builds the recompilation queue. Standard debounce keeps only the last event of a burst
     * within DESIGN_RUN_DEBOUNCE, so earlier node sets in that burst never reach the steps. A
     * mapping step built from the compiler, the flow name and this yields a Triple, which a second
     * step handles with the memory and declaration suppliers; both steps are wrapped in the
     * try-catch variants.
     */
    private fun setupGraphRecompilationFlow(
        graphCompiler: GraphCompiler,
        graphMemorySupplier: () -> GraphMemory,
        graphDeclarationSupplier: () -> GraphDeclaration
    ) =
        SelfRecoverFlow<FlowRefreshEvent, Triple<String, CompiledGraph, Boolean>>(
            scope = coroutineScope,
            name = "RecompilationQueue(${flowId.display()})",
            lifetime = lifetime,
            flowBuilder = { flow, flowName, errorMessage ->
                flow
                    .debounce(GarrovioDesignRunTimeouts.DESIGN_RUN_DEBOUNCE)
                    .mapWithTryCatch(
                        logger,
                        flowAction = NodesRecalculationProcessorSetupGraphRecompilationFlowClosure1x1(
                            graphCompiler, flowName, this
                        )
                    )
                    .onEachWithTryCatch(
                        logger,
                        errorMessage,
                        NodesRecalculationProcessorSetupGraphRecompilationFlowClosure1x2(
                            this, graphMemorySupplier, graphDeclarationSupplier, flowName
                        )
                    )
            }
        )

    /**
     * Builds the node queue: debounced like the recompilation queue, then two steps wrapped in
     * onEachWithTryCatch and a final plain onEach step that also gets the flow name.
     */
    private fun setupNodeRecalculationFlow(): SelfRecoverFlow<NodesToRecalculate, NodesToRecalculate> {
        setupTracing("nodes-recalculation")
        return SelfRecoverFlow<NodesToRecalculate, NodesToRecalculate>(
            scope = coroutineScope,
            name = "NodesRecalculationQueue(${flowId.display()})",
            lifetime = lifetime,
            flowBuilder = { flow, flowName, errorMessage ->
                flow
                    .debounce(GarrovioDesignRunTimeouts.DESIGN_RUN_DEBOUNCE)
                    .onEachWithTryCatch(
                        logger,
                        errorMessage,
                        NodesRecalculationProcessorSetupNodeRecalculationFlowClosure1x1(this)
                    )
                    .onEachWithTryCatch(
                        logger,
                        errorMessage,
                        NodesRecalculationProcessorSetupNodeRecalculationFlowClosure1x2(this)
                    )
                    .onEach(NodesRecalculationProcessorSetupNodeRecalculationFlowClosure1x3(this, flowName))
            }
        )
    }
}
