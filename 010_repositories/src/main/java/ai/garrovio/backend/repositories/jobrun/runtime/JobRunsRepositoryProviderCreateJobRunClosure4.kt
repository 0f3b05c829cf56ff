/*
 * Holds one JobRunInfo and, when invoked with a JobRunsRepository, creates the job run from it and
 * returns the new JobRunId.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderCreateJobRunClosure4(
    private val jobRunInfo: JobRunInfo
) : suspend (JobRunsRepository) -> JobRunId {
    override suspend fun invoke(repository: JobRunsRepository): JobRunId =
        repository.createJobRun(jobRunInfo)
}
