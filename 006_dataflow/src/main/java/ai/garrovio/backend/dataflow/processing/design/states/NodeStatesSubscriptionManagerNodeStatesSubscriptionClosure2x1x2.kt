/*
 * Gives a node-state subscription its first emission by reading the node's current state from the
 * manager and emitting it at most once, then returning.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.StaleNodeState
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.flow.FlowCollector

internal class NodeStatesSubscriptionManagerNodeStatesSubscriptionClosure2x1x2(
    private val manager: NodeStatesSubscriptionManager,
    private val nodeId: NodeId
) : suspend (FlowCollector<NodeState>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<NodeState>) {
        // emit initial state first
        val currentState = manager.getOrNull(nodeId)
        // This log line is written even when nothing ends up being emitted.
        NodeStatesSubscriptionManager.logger.debug { "Node state changed subscription started for $nodeId" }
        // A null state means the manager knows nothing about the node, so nothing is emitted.
        if (currentState != null) {
            // Make sure we're not notifying about stale nodes that were never fetched successfully
            if (!(currentState is StaleNodeState && currentState.lastOkFetchId == null)) {
                // Stale states that do have a lastOkFetchId are still emitted here, along with
                // every non-stale state.
                collector.emit(currentState)
            }
        }
    }
}
