/*
 * Wraps a flow of node states so that, on collection, each state passes through a
 * NodeStateWithDataCollector built for this node and manager, which emits the data-bearing form
 * downstream. Nothing runs until collect is called, and each collection starts the upstream anew.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The node states of [upstream], each with the table data of its result ([NodeStateWithDataCollector]). */
internal class DesignRunSubscriptionManagerSubscribeNodeStateChangeWithDataInlinedMapClosure(
    private val upstream: Flow<NodeState>,
    private val nodeId: NodeId,
    private val subscriptionManager: DesignRunSubscriptionManager,
) : Flow<NodeStateWithDataRaw> {
    override suspend fun collect(collector: FlowCollector<NodeStateWithDataRaw>) {
        upstream.collect(NodeStateWithDataCollector(collector, nodeId, subscriptionManager))
    }
}
