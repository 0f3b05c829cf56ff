package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowJobId

/**
 * Client for the job runs repository service.
 */
public class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    override suspend fun checkNoConcurrent(flowJobId: FlowJobId) {
        callNullableGetOrThrow<String>("checkNoConcurrent/${flowJobId.id}")
    }
}
