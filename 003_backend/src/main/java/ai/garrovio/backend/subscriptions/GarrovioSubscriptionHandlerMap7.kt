/*
 * Wraps every string-valued operation state from the upstream flow in a user migration result
 * payload, emitting one payload per state in arrival order.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload
import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GarrovioSubscriptionHandlerMap7(
    private val transformed: Flow<OperationState<String>>,
) : Flow<SubscribeMigrateUserResultPayload> {
    override suspend fun collect(collector: FlowCollector<SubscribeMigrateUserResultPayload>) {
        // Nothing runs until collected, and backpressure reaches upstream because emit suspends
        // inside the upstream collect block.
        transformed.collect { value ->
            collector.emit(
                SubscribeMigrateUserResultPayload(
                    value,
                )
            )
        }
    }
}
