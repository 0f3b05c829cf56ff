package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/** Sends the descriptor of the job run [jobRunId], as it stands now, to the subscribers of its flow job. */
internal class JobRunsProviderSendFlowJobRunLifetimeEventClosure1x1(
    private val flow: MutableSharedFlow<JobRunDescriptor>,
    private val provider: JobRunsProvider,
    private val jobRunId: JobRunId,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.emit(provider.getJobRunDescriptor(jobRunId))
    }
}
