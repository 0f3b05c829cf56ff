/*
 * Exposes a graph change source as a flow of result payloads; each collect call subscribes to the
 * source again and routes every element through a new GraphChangeCollector.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload
import ai.garrovio.graph.GraphAndMemoryChangeSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GraphChangeFlow(
    private val source: Flow<GraphAndMemoryChangeSet>
) : Flow<SubscribeFlowGraphChangeResultPayload> {

    override suspend fun collect(collector: FlowCollector<SubscribeFlowGraphChangeResultPayload>) {
        source.collect(
            GraphChangeCollector(collector)
        )
    }
}
