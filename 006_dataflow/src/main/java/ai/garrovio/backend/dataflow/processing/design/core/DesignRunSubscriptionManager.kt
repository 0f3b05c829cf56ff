/*
 * Exposes a design run's state as Kotlin flows: one node's state, all node states, and graph and
 * memory change sets. Per-node subscriptions wrap the node-state storage's flow and, on every
 * call, queue a recompilation in the controller's coroutine scope. checkNodeHasBeenSampled reads
 * predecessors from the compiled graph and their stored states to decide the sample flag of an OK
 * state. The with-data subscription is built on the per-node one, so it queues the same
 * recompilation.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.tools.coroutines.onEachIfEnabled
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.OkNodeState
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class DesignRunSubscriptionManager(
    internal val stateController: DesignRunStateController,
    private val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val nodesRecalculation: NodesRecalculationProcessor,
    internal val queryManagerProvider: DesignRunQueryManager
) {
    internal companion object {
        val logger = KotlinLogging.logger {}
    }

    fun subscribeNodesStateChange(nodeId: NodeId): Flow<NodeState> {
        logger.info { "Subscribe on node state changes for $nodeId" }

        return DesignRunSubscriptionManagerSubscribeNodesStateChangeInlinedMapClosure(
            nodeStatesStorage.subscribe(nodeId),
            this
        )
            .also {
                // The recompilation is launched rather than awaited, so the flow is returned at
                // once; repeated subscriptions to the same node each queue another request,
                // labelled with the node id.
                stateController.coroutineScope.launch {
                    nodesRecalculation.addRecompilationInQueue("subscribeNodesStateChange($nodeId)")
                }
            }
    }

    // An unsampled OK state is marked as sampled when any predecessor node currently holds a sampled state
    internal fun checkNodeHasBeenSampled(state: NodeState): NodeState {
        return if (
            state is OkNodeState &&
            state.isSample().not()
        ) {
            val nodeId = state.nodeId

            val parentIsSampled = stateController.compiledGraph
                .compileGraphTracking()
                .allPredecessors(nodeId)
                .any { predecessor ->
                    nodeStatesStorage.getOrNull(predecessor.id)
                        .let { predecessorState ->
                            predecessorState is OkNodeState && predecessorState.isSample()
                        }
                }

            // For example, an unsampled OK state whose predecessor A holds an OK sampled state
            // comes back with isSample true; with no sampled predecessor, the copy keeps isSample
            // false.
            state.copy(isSample = parentIsSampled)
        } else {
            state
        }
    }

    fun subscribeAllNodesStateChange(): Flow<List<NodeState>> {
        // The all-states flow is fetched or created under the controller's flowId rather than
        // under a node id.
        return nodeStatesStorage.allNodeStatesSubscription.getOrSubscribe(
            stateController.flowId
        )
    }

    fun subscribeFlowChanged(subscriptionName: String): Flow<GraphAndMemoryChangeSet> {
        return stateController.flowGraphChangedQueue
            .onStart {
                logger.info {
                    "Subscribe on flowGraphChangedQueue(${stateController.flowIdDisplayString}): $subscriptionName"
                }
            }
            .filterNot { it.isEmpty() }
            .onEachIfEnabled(logger.isInfoEnabled()) { tx ->
                logger.debug {
                    "Send transaction change set ($subscriptionName): " +
                            "graphChanges = ${tx.graphChangeSet.changesCount()}, " +
                            "memoryChanges = ${tx.memoryChangeSet.changesCount()}"
                }
            }
    }

    fun subscribeNodeStateChangeWithData(nodeId: NodeId): Flow<NodeStateWithDataRaw> {
        // Because this builds on subscribeNodesStateChange, it also logs the subscription and
        // queues a recompilation.
        return DesignRunSubscriptionManagerSubscribeNodeStateChangeWithDataInlinedMapClosure(
            subscribeNodesStateChange(nodeId),
            nodeId,
            this
        )
    }
}
