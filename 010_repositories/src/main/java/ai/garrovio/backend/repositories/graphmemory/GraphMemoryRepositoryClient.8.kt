package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.types.identifiers.FlowId

class GraphMemoryRepositoryClient : IdRepositoryClient(), GraphMemoryRepository {

    // An empty response from the server yields null instead of an error.
    override suspend fun getByFlowOrNull(
        flowId: FlowId,
    ): GraphMemory? {
        return callNullableGetOrThrow<GraphMemory>("getByFlowOrNull/${flowId.id}")
    }
}
