/*
 * Stores a FlowJobId and asks the given JobRunsRepository for its last JobRunInfo. The nullable
 * result is passed on unchanged.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.FlowJobId

internal class JobRunsRepositoryProviderGetLastJobRunInfoClosure2(
    private val flowJobId: FlowJobId
) : suspend (JobRunsRepository) -> JobRunInfo? {
    override suspend fun invoke(repository: JobRunsRepository): JobRunInfo? =
        repository.getLastJobRunInfo(flowJobId)
}
