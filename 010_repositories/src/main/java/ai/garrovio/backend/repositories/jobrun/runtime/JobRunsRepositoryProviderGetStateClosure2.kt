/*
 * Holds a job run id and, when invoked with a repository, returns the state that repository
 * reports for that run.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderGetStateClosure2(
    private val jobRunId: JobRunId,
) : suspend (JobRunsRepository) -> JobRunState {
    override suspend fun invoke(repository: JobRunsRepository): JobRunState = repository.getState(jobRunId)
}
