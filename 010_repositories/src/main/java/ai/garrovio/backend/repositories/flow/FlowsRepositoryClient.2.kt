package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient

class FlowsRepositoryClient() : IdRepositoryClient(), FlowsRepository {
    // An empty response from the backend is treated as an empty flow list.
    override suspend fun getAll(): List<FlowInfo> = try {
        callGetList("getAll")
    } catch (_: EmptyResponseException) {
        emptyList()
    }
}
