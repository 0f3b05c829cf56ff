package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.types.identifiers.GraphMemoryId

class GraphMemoryRepositoryClient : IdRepositoryClient(), GraphMemoryRepository {

    // Yields null when the server answers with no content.
    override suspend fun getOrNull(id: GraphMemoryId): GraphMemory? =
        callNullableGetOrThrow<GraphMemory>("getOrNull/${toStr(id)}")
}
