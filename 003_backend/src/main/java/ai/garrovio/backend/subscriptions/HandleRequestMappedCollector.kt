/*
 * Adapts a collector of result payloads so it accepts batch progress states, wrapping each state
 * in a new payload and emitting it downstream immediately.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeDesignRunExternalCallResultPayload
import ai.garrovio.types.api.flows.BatchTaskProgressState

import kotlinx.coroutines.flow.FlowCollector

class HandleRequestMappedCollector(private val collector: FlowCollector<SubscribeDesignRunExternalCallResultPayload>) : FlowCollector<BatchTaskProgressState> {
    override suspend fun emit(value: BatchTaskProgressState) {
        collector.emit(SubscribeDesignRunExternalCallResultPayload(value))
    }
}
