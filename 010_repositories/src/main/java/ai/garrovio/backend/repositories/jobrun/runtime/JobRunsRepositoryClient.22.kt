package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.JobRunId

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    override suspend fun ping(jobRunId: JobRunId) {
        Client.logger.info { "Job executor external ping for ${jobRunId.display()}" }
        callNullableGetOrThrow<Unit>(path = "ping/${jobRunId.id}")
    }

}
