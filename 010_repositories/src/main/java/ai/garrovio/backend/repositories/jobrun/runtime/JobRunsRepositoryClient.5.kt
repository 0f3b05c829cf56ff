package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowJobId

class JobRunsRepositoryClient(
    apiUri: String,
    override val jobRunsRepositoryApi: JobRunsRepositoryApi,
) : IdRepositoryClient(
    apiUri = apiUri,
    idRepositoryApi = jobRunsRepositoryApi,
), JobRunsRepository {

    // Yields null when the backend answers with an empty response.
    override suspend fun getLastJobRunInfo(flowJobId: FlowJobId): JobRunInfo? =
        callNullableGetOrThrow<JobRunInfo>("getLastJobRunInfo/${flowJobId.id}")
}
