package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowJobId

class FlowJobsRepositoryClient : IdRepositoryClient(), FlowJobsRepository {

    // Fetches one flow job from the server; yields null when the server sends back no body.
    override suspend fun getOrNull(id: FlowJobId): FlowJobInfo? {
        val path = "getOrNull/${toStr(id)}"
        return callNullableGetOrThrow<FlowJobInfo>(path)
    }

}
