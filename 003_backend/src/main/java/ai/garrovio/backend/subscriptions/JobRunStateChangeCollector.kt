/*
 * Wraps each job run descriptor from the source in one result payload, keeping arrival order.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeResultPayload
import ai.garrovio.api.types.JobRunDescriptor
import kotlinx.coroutines.flow.FlowCollector

class JobRunStateChangeCollector(
    private val downstream: FlowCollector<SubscribeJobRunStateChangeResultPayload>
) : FlowCollector<JobRunDescriptor> {

    override suspend fun emit(value: JobRunDescriptor) {
        val element = SubscribeJobRunStateChangeResultPayload(value)
        // A suspending emit, so the source waits while downstream handles the payload.
        downstream.emit(element)
    }
}
