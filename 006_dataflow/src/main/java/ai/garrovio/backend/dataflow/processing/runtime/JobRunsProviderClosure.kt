package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.identifiers.JobRunId

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeout

/** Subscribes to state changes of a job run, failing if the subscription takes longer than [timeout]. */
class JobRunsProviderClosure(
    private val timeout: Duration,
    private val provider: JobRunsProvider,
    private val jobRunId: JobRunId,
) : suspend (CoroutineScope) -> Flow<JobRunDescriptor> {
    override suspend fun invoke(scope: CoroutineScope): Flow<JobRunDescriptor> =
        withTimeout(
            timeout = timeout,
        ) {
            provider.subscribeJobRunStateChange(jobRunId)
        }
}
