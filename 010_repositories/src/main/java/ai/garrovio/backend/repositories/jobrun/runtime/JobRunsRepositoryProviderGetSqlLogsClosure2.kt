/*
 * Holds a job run id and, when invoked with a repository, returns that run's SQL logs from it.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderGetSqlLogsClosure2(
    private val jobRunId: JobRunId,
) : suspend (JobRunsRepository) -> List<String> {
    override suspend fun invoke(repository: JobRunsRepository): List<String> = repository.getSqlLogs(jobRunId)
}
