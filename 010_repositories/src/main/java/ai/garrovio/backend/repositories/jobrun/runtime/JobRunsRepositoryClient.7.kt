package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.JobRunId

/**
 * Client of the job run repository.
 */
class JobRunsRepositoryClient(
    url: String,
) : IdRepositoryClient(url, JobRunsRepositoryApiDescriptor),
    JobRunsRepository
{
    /**
     * Posts the items to "createItems" and returns the id mapping from the reply.
     * An empty reply or a failed request is thrown.
     */
    override suspend fun createItems(
        items: List<JobRunInfo>
    ): Map<JobRunId, JobRunId> {
        // Execute post request.
        return callPostOrThrow<Map<JobRunId, JobRunId>>("createItems", items)
    }
}
