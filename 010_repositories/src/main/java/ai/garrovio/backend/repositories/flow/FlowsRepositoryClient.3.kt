package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowVersionId

class FlowsRepositoryClient :
    IdRepositoryClient(),
    FlowsRepository {

    // Fetches one flow version by its identifier; an empty response yields null.
    override suspend fun getOrNull(id: FlowVersionId): FlowInfo? {
        return callNullableGetOrThrow("getOrNull/${id.toStr()}")
    }
}
