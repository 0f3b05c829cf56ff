/*
 * Wraps one step as a suspending function over a CoroutineScope: it asks the provider's
 * jobRunsRepository to require that the given job run exists.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.types.identifiers.JobRunId

import kotlinx.coroutines.CoroutineScope

internal class JobRunsProviderGetJobRunContainerClosure2(
    private val provider: JobRunsProvider,
    private val jobRunId: JobRunId,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        provider.jobRunsRepository.requireJobRunExists(jobRunId)
    }
}
