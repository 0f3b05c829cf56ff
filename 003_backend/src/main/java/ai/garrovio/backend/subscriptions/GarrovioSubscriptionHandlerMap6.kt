/*
 * Wraps each operation state that carries no result value in a file image changed payload,
 * emitting one payload per state as the upstream flow produces it.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload
import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GarrovioSubscriptionHandlerMap6(
    private val transformed: Flow<OperationState<Unit>>,
) : Flow<SubscribeFileDataImageChangedResultPayload> {
    override suspend fun collect(collector: FlowCollector<SubscribeFileDataImageChangedResultPayload>) {
        // An empty upstream completes without emitting, and exceptions from the upstream or the
        // collector propagate out of collect.
        transformed.collect { value ->
            collector.emit(
                SubscribeFileDataImageChangedResultPayload(
                    value,
                )
            )
        }
    }
}
