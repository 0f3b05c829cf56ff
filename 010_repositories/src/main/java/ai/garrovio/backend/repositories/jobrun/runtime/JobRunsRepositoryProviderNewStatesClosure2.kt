/*
 * Captures a job run id with a list of state entries and hands them to the repository's newStates
 * when invoked.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderNewStatesClosure2(
    private val jobRunId: JobRunId,
    private val items: List<JobRunStateInfo>,
) : suspend (JobRunsRepository) -> Unit {
    override suspend fun invoke(repository: JobRunsRepository) {
        repository.newStates(jobRunId, items)
    }
}
