/*
 * Exposes a raw node state source as a flow of result payloads. Each collect call starts a
 * separate subscription to the source, routed through a new NodeStateChangeCollector.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeStateChangeFlow(
    private val source: Flow<NodeStateWithDataRaw>
) : Flow<SubscribeNodeStateChangeResultPayload> {

    override suspend fun collect(collector: FlowCollector<SubscribeNodeStateChangeResultPayload>) {
        source.collect(
            NodeStateChangeCollector(collector)
        )
    }
}
