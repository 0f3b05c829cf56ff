/*
 * Passes on only those node states whose nodeId equals the configured node; all other states are
 * dropped without being emitted downstream.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.flow.FlowCollector

class NodeStateFilterCollector(
    private val downstream: FlowCollector<NodeState>,
    private val nodeId: NodeId
) : FlowCollector<NodeState> {
    override suspend fun emit(value: NodeState) {
        if (value.nodeId == nodeId) downstream.emit(value)
    }
}
