/*
 * Holds a job run id and, when invoked, calls ping on the given repository for that run.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderPingClosure2(
    private val jobRunId: JobRunId,
) : suspend (JobRunsRepository) -> Unit {
    override suspend fun invoke(repository: JobRunsRepository) {
        repository.ping(jobRunId)
    }
}
