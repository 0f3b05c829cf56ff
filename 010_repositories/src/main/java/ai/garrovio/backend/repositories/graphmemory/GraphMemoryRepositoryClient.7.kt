package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId

public class GraphMemoryRepositoryClient :
    IdRepositoryClient(),
    GraphMemoryRepository {
    override suspend fun updateDictionary(
        flowId: FlowId,
        dictionary: NodeDictionary,
        permissions: Permissions?,
    ): GraphMemory {
        val dictionariesRepositoryEvent =
            DictionariesRepositoryEvent(
                flowId,
                listOf(dictionary),
                permissions,
            )
        // Sends the update as a PUT; an empty body or a failed request is rethrown as an exception
        return callPutOrThrow("updateOneDictionary", dictionariesRepositoryEvent)
    }
}
