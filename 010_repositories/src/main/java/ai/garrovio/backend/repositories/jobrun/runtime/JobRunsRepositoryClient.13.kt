package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.JobRunId

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {
    override suspend fun getJobRunDescriptor(jobRunId: JobRunId): JobRunDescriptor = callGetOrThrow<JobRunDescriptor>("getJobRunDescriptor/$jobRunId")}
