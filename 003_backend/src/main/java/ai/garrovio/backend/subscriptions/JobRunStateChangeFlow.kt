/*
 * Exposes a job run descriptor source as a flow of result payloads. Nothing runs until collect is
 * called, and each collect subscribes to the source again through a new
 * JobRunStateChangeCollector.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeResultPayload
import ai.garrovio.api.types.JobRunDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JobRunStateChangeFlow(
    private val source: Flow<JobRunDescriptor>
) : Flow<SubscribeJobRunStateChangeResultPayload> {

    override suspend fun collect(collector: FlowCollector<SubscribeJobRunStateChangeResultPayload>) {
        source.collect(
            JobRunStateChangeCollector(collector)
        )
    }
}
