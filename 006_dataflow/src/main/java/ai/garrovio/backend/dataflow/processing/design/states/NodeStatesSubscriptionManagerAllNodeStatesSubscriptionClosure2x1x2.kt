package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.StaleNodeState

import kotlinx.coroutines.flow.FlowCollector

internal class NodeStatesSubscriptionManagerAllNodeStatesSubscriptionClosure2x1x2(
    private val manager: NodeStatesSubscriptionManager
) : suspend (FlowCollector<List<NodeState>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<NodeState>>) {
        // emit current nodesState
        // Make sure we're not notifying about stale nodes that were never fetched successfully
        val currentNodesState = manager.nodeStatesStorage.allStates()
            .filterNot { it is StaleNodeState && it.lastOkFetchId == null }
        collector.emit(currentNodesState)
    }
}
