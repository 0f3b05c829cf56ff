/*
 * Captures a job run id and a new state, and on invocation hands both to the given repository's
 * newState.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderNewStateClosure2(
    private val jobRunId: JobRunId,
    private val newState: JobRunState,
) : suspend (JobRunsRepository) -> Unit {
    override suspend fun invoke(repository: JobRunsRepository) {
        repository.newState(jobRunId, newState)
    }
}
