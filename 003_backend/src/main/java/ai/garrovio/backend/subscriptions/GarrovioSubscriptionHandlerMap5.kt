/*
 * Turns a flow of job run descriptors into a flow of run lifecycle result payloads, wrapping each
 * descriptor one-to-one and in upstream order.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeResultPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GarrovioSubscriptionHandlerMap5(
    private val transformed: Flow<JobRunDescriptor>,
) : Flow<SubscribeFlowJobRunLifeResultPayload> {
    override suspend fun collect(collector: FlowCollector<SubscribeFlowJobRunLifeResultPayload>) {
        // Each collect call collects the upstream flow again, and emit suspends until the
        // downstream collector has handled the payload.
        transformed.collect { value ->
            collector.emit(
                SubscribeFlowJobRunLifeResultPayload(
                    value,
                )
            )
        }
    }
}
