/*
 * Tracks the state of each node in one flow and publishes state changes to subscribers. State
 * changes are first written to NodeStatesStorage, then emitted either as single states on
 * sharedNodeStatesFlow or as lists on nodeStatesReplier. The whole-flow subscription merges both
 * streams into lists and starts from a full snapshot. The per-node subscription flattens both
 * streams, filters them to one node and drops repeats. subscribe() wraps the per-node subscription
 * with a lock-guarded subscriber count, which isSubscribed() and subscriptions() read.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.SubscriptionManager
import ai.garrovio.tools.multithread.emitWithRunBlockingTimeoutAndLog
import ai.garrovio.tools.multithread.emitWithTimeoutAndLog
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.StaleNodeState
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.atomics.decrementAndFetch
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription

class NodeStatesSubscriptionManager(
    lifetime: Lifetime,
    coroutineScope: CoroutineScope,
    private val flowId: FlowId
) {

    /**
     * Carries batches of states. DROP_OLDEST means emit never suspends: a slow collector loses
     * older batches, and only the latest batch is kept for replay.
     */
    private val nodeStatesReplier: MutableSharedFlow<List<NodeState>> = MutableSharedFlow(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    internal val nodeStatesStorage = NodeStatesStorage()

    /**
     * Counts active subscribe() collectors per node. An entry exists only while its count is above
     * zero, so isSubscribed can test the key alone.
     */
    private val nodeSubscribersCount = mutableMapOf<NodeId, AtomicInteger>()
    private val nodeSubscribersCountLock = ReentrantLock()

    /**
     * Carries single-state changes. With SUSPEND, emit can wait on a slow collector, so every emit
     * here goes through a timeout-and-log helper.
     */
    private val sharedNodeStatesFlow = MutableSharedFlow<NodeState>(
        replay = 1,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )

    /**
     * Built lazily, so both subscriptions share one flow instance. Each new collector first
     * receives every stored state and then the live emissions.
     */
    private val sharedNodeStates: Flow<NodeState> by lazy { subscribeSharedNodeStatesFlow(flowId) }

    private fun subscribeSharedNodeStatesFlow(flowId: FlowId): Flow<NodeState> = sharedNodeStatesFlow
        .onSubscription {
            logger.debug { "Subscribe all node states (${flowId.display()})" }
            emitAll(nodeStatesStorage.allStatesAsFlow())
        }

    fun getCached(
        declaredNodeReference: DeclaredNodeReference
    ): StatePair = nodeStatesStorage.getCached(declaredNodeReference)

    suspend fun set(
        nodeReference: DeclaredNodeReference,
        newState: NodeState
    ) {
        with(nodeStatesStorage) {
            // An identical state is neither stored again nor emitted, so subscribers see no
            // duplicate.
            if (alreadySet(nodeReference, newState)) return
            set(nodeReference, newState)
        }
        logger.emitWithTimeoutAndLog(text = { "Set node state (${newState.stateLabel()}" }) {
            sharedNodeStatesFlow.emit(newState)
        }
    }

    fun getAll(nodeId: Iterable<CompiledNodeReferenceBase>) = nodeStatesStorage.getAll(nodeId)

    fun getOrNull(nodeId: NodeId): NodeState? = nodeStatesStorage.getOrNull(nodeId)

    /**
     * Emits only when the node was not already stale. The stale state comes from the storage call,
     * not from the caller.
     */
    private suspend fun setStale(nodeReference: DeclaredNodeReference) {
        with(nodeStatesStorage) {
            if (isStale(nodeReference)) return

            setStale(nodeReference)
                .also {
                    logger.emitWithTimeoutAndLog(text = { "Set stale state (${it.stateLabel()}" }) {
                        sharedNodeStatesFlow.emit(it)
                    }
                }
        }
    }

    /**
     * Final states are cleared first so setStale starts from the node's current state. The refresh
     * flag is set only after the stale state has been published.
     */
    suspend fun resetNodeState(nodeReference: DeclaredNodeReference, explicitlyShouldRefresh: Boolean = false) {
        nodeStatesStorage.removePreviousFinalStates(nodeReference)
        setStale(nodeReference)

        if (explicitlyShouldRefresh) {
            explicitlySetRefreshStateNode(nodeReference)
        }
    }

    /**
     * Publishes one list for the whole set instead of one emission per node. An empty set returns
     * before touching storage.
     */
    suspend fun batchNodeStates(
        nodeReferences: Set<DeclaredNodeReference>,
        explicitlyShouldRefresh: Boolean = false,
        isFetching: Boolean = false
    ) {
        with(nodeReferences) {
            if (isEmpty()) return

            forEach { nodeStatesStorage.removePreviousFinalStates(it) }

            // Nodes already in the target state are skipped. For example, if two of three
            // references are already stale, the emitted list holds one state. The list can be
            // empty, and it is still emitted.
            val states = if (isFetching) {
                filterNot(nodeStatesStorage::isFetching).mapTo(ArrayList(size), nodeStatesStorage::setFetching)
            } else {
                filterNot(nodeStatesStorage::isStale).mapTo(ArrayList(size), nodeStatesStorage::setStale)
            }

            nodeStatesReplier.emit(states)

            if (explicitlyShouldRefresh) forEach(::explicitlySetRefreshStateNode)
        }
    }

    /**
     * Removes the node from storage, from the counters and from the subscription manager.
     * Collectors still running afterwards find no counter entry when they complete, so their
     * decrement does nothing.
     */
    fun remove(nodeId: NodeId) {
        nodeStatesStorage.remove(nodeId)
        nodeSubscribersCountLock.withLock { nodeSubscribersCount.remove(nodeId) }
        nodeStatesSubscription.resetSubscription(nodeId, "Node was removed")
    }

    fun removeBatch(nodeIds: Set<NodeId>) {
        nodeIds.forEach(::remove)
        // Clears the last batch so a later subscriber is not replayed a list that still holds
        // removed nodes.
        nodeStatesReplier.resetReplayCache()
    }

    /**
     * Single states are wrapped as one-element lists so the result has one type. onStart sends the
     * full stored list before any live change.
     */
    val allNodeStatesSubscription: SubscriptionManager<FlowId, List<NodeState>> by lazy {
        SubscriptionManager(
            lifetime,
            "allNodesStateChange(${flowId.display()})",
            coroutineScope
        ) { _, _, _ ->
            merge(
                sharedNodeStates.map { listOf(it) },
                nodeStatesReplier
            ).onStart {
                logger.debug { "Subscribe all node states (${flowId.display()})" }
                emit(nodeStatesStorage.allStates())
            }
        }
    }

    /**
     * The node id is the subscription key. Both streams carry all nodes, so the filter keeps only
     * this node's states.
     */
    val nodeStatesSubscription: SubscriptionManager<NodeId, NodeState> by lazy {
        SubscriptionManager(
            lifetime,
            "nodeStatesStorage(${flowId.display()})",
            coroutineScope,
            50
        ) { nodeId, _, _ ->
            merge(
                sharedNodeStates,
                nodeStatesReplier.flatMapConcat { it.asFlow() }
            ).onStart {
                logger.debug { "Subscribe node states ($nodeId)" }
                // The current state sent here may come again from the stored states that
                // sharedNodeStates emits on subscription. distinctUntilChanged drops such
                // back-to-back repeats.
                getOrNull(nodeId)?.let { emit(it) }
            }.filter { it.nodeId == nodeId }
                .distinctUntilChanged { old, nodeState ->
                    // Stale states pointing to the same last successful fetch count as duplicates
                    old == nodeState || (old is StaleNodeState && nodeState is StaleNodeState && old.lastOkFetchId == nodeState.lastOkFetchId)
                }
                .onEach { state ->
                    logger.debug { "Subscriber got ${state.stateLabel()}" }
                }
                .onCompletion {
                    logger.debug { "Subscribe node states job finished ($nodeId)" }
                }
        }
    }

    suspend fun setFetching(nodeReference: DeclaredNodeReference, estimatedRowsCount: String? = null) {
        with(nodeStatesStorage) {
            // Final states are cleared even when the node is already fetching and the method
            // returns early.
            removePreviousFinalStates(nodeReference)
            if (isFetching(nodeReference)) return
            setFetching(nodeReference, estimatedRowsCount).also {
                logger.emitWithTimeoutAndLog(text = { "Set fetching state (${it.stateLabel()}" }) {
                    sharedNodeStatesFlow.emit(it)
                }
            }
        }
    }

    fun explicitlySetRefreshStateNode(nodeReference: DeclaredNodeReference) {
        nodeStatesStorage.explicitlySetRefreshStateNode(nodeReference)
    }

    fun isNodeShouldBeRefreshed(nodeReference: DeclaredNodeReference): Boolean {
        return nodeStatesStorage.isNodeShouldBeRefreshed(nodeReference)
    }

    fun initStates(nodeReferences: List<DeclaredNodeReference>) {
        nodeStatesStorage.initStates(nodeReferences)
    }

    fun getSnapshot(): Map<NodeId, NodeState> {
        return nodeStatesStorage.getSnapshot()
    }

    /**
     * Uses the blocking emit helper because its caller, subscribe, is not a suspend function. The
     * calling thread waits until the emit finishes or the helper stops it.
     */
    private fun resendLastIfExists(nodeId: NodeId) {
        getOrNull(nodeId)?.let { lastState ->
            logger.emitWithRunBlockingTimeoutAndLog(text = { "Resend node state ($nodeId ${lastState.stateLabel()})" }) {
                sharedNodeStatesFlow.emit(lastState)
            }
        }
    }

    /**
     * Sends all stored states as one batch. The whole-flow subscription receives the list, and
     * each per-node subscription picks out its own state. Nothing is sent when storage is empty.
     */
    suspend fun replayStates() {
        nodeStatesStorage.allStates()
            .takeIf(List<NodeState>::isNotEmpty)
            ?.let {
                logger.emitWithTimeoutAndLog(text = { "Replay all node states ${flowId.display()}: numberOfStates=${it.size}" }) {
                    nodeStatesReplier.emit(it)
                }
            }
    }

    /**
     * The count is raised before the flow is returned, so isSubscribed is true even before
     * collection starts.
     */
    fun subscribe(nodeId: NodeId): Flow<NodeState> {
        nodeSubscribersCountLock.withLock {
            nodeSubscribersCount.getOrPut(nodeId) { AtomicInteger(0) }.incrementAndGet()
        }

        return nodeStatesSubscription.getOrSubscribe(nodeId)
            .onCompletion {
                nodeSubscribersCountLock.withLock {
                    nodeSubscribersCount[nodeId]?.let {
                        if (it.decrementAndGet() == 0) nodeSubscribersCount.remove(nodeId)
                    }
                }
            }.also {
                // Runs when subscribe is called, not when collection starts. It pushes the node's
                // latest state onto sharedNodeStatesFlow, so the replay cache holds it.
                resendLastIfExists(nodeId)
            }
    }

    fun isSubscribed(nodeId: NodeId): Boolean = nodeSubscribersCountLock.withLock { nodeId in nodeSubscribersCount }

    fun subscriptions() = nodeSubscribersCountLock.withLock { nodeSubscribersCount.toMap() }

    companion object {

        val logger = KotlinLogging.logger {}

    }

}
