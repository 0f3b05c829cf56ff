/*
 * Captures a FlowId so the flow's job run descriptors can later be fetched from whatever
 * JobRunsRepository this value is invoked with.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.identifiers.FlowId

internal class JobRunsRepositoryProviderGetFlowJobRunsClosure2(
    private val flowId: FlowId
) : suspend (JobRunsRepository) -> List<JobRunDescriptor> {
    override suspend fun invoke(repository: JobRunsRepository): List<JobRunDescriptor> =
        repository.getFlowJobRuns(flowId)
}
