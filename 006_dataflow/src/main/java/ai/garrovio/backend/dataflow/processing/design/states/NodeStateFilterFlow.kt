/*
 * Wraps an upstream node-state flow so that each collection subscribes upstream through a
 * NodeStateFilterCollector, yielding only the states for one node.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeStateFilterFlow(
    private val upstream: Flow<NodeState>,
    private val nodeId: NodeId
) : Flow<NodeState> {
    override suspend fun collect(collector: FlowCollector<NodeState>) {
        upstream.collect(NodeStateFilterCollector(collector, nodeId))
    }
}
