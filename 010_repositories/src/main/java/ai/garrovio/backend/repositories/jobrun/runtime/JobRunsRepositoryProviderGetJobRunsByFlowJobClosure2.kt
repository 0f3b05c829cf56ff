/*
 * Stores a FlowJobId and, when invoked with a JobRunsRepository, returns the list of job run
 * descriptors that the repository gives for that flow job.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.identifiers.FlowJobId

internal class JobRunsRepositoryProviderGetJobRunsByFlowJobClosure2(
    private val flowJobId: FlowJobId
) : suspend (JobRunsRepository) -> List<JobRunDescriptor> {
    override suspend fun invoke(repository: JobRunsRepository): List<JobRunDescriptor> =
        repository.getJobRunsByFlowJob(flowJobId)
}
