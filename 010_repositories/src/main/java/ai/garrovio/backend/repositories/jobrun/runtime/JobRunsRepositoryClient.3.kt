package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.JobRunId

class JobRunsRepositoryClient : IdRepositoryClient<JobRunId, JobRunInfo>(), JobRunsRepository {

    // Timed GET on the dispatcher for delayed results; an empty response yields null
    override suspend fun getOrNull(id: JobRunId): JobRunInfo? =
        callNullableGetOrThrow<JobRunInfo>("getOrNull/${toStr(id)}")
}
