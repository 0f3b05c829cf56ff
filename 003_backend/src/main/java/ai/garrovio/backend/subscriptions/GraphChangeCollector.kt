/*
 * Converts graph change sets into subscription result payloads. Before wrapping, each set's memory
 * change set is swapped for its toMeta() form, and the result is passed on.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload
import ai.garrovio.graph.GraphAndMemoryChangeSet
import kotlinx.coroutines.flow.FlowCollector

class GraphChangeCollector(
    private val downstream: FlowCollector<SubscribeFlowGraphChangeResultPayload>
) : FlowCollector<GraphAndMemoryChangeSet> {

    override suspend fun emit(value: GraphAndMemoryChangeSet) {
        // Send only the metadata form of the memory change set
        val payload = SubscribeFlowGraphChangeResultPayload(
            value.copy(
                memoryChangeSet = value.memoryChangeSet.toMeta()
            ),
        )
        // The downstream emit suspends until it is accepted, so the source waits for each payload.
        downstream.emit(payload)
    }
}
