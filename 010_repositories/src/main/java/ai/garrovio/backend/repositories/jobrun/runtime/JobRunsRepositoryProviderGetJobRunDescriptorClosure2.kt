/*
 * Stores a JobRunId and, when invoked with a JobRunsRepository, returns the single
 * JobRunDescriptor that repository gives for it.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderGetJobRunDescriptorClosure2(
    private val jobRunId: JobRunId
) : suspend (JobRunsRepository) -> JobRunDescriptor {
    override suspend fun invoke(repository: JobRunsRepository): JobRunDescriptor =
        repository.getJobRunDescriptor(jobRunId)
}
