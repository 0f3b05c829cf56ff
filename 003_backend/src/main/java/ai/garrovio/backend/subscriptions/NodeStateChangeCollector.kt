/*
 * Wraps each raw node state, data included, in one result payload, passing the value through as
 * received.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import kotlinx.coroutines.flow.FlowCollector

class NodeStateChangeCollector(
    private val downstream: FlowCollector<SubscribeNodeStateChangeResultPayload>
) : FlowCollector<NodeStateWithDataRaw> {
    override suspend fun emit(value: NodeStateWithDataRaw) {
        val element = SubscribeNodeStateChangeResultPayload(
            value
        )
        // Emitting suspends here, so the next node state is handled only after downstream accepts
        // this one.
        downstream.emit(
            element
        )
    }
}
