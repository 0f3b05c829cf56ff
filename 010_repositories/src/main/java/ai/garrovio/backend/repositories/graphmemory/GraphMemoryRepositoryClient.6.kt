package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId

public class GraphMemoryRepositoryClient : IdRepositoryClient(), GraphMemoryRepository {
  /**
   * Sends the dictionaries of a flow to the server and returns the id of the
   * stored graph memory.
   */
  public override suspend fun update(
    flowId: FlowId,
    dictionaries: List<NodeDictionary>,
    permissions: Permissions?,
  ): GraphMemoryId = callPutOrThrow<DictionariesRepositoryEvent, GraphMemoryId>(
      path = "update",
      body = DictionariesRepositoryEvent(
        flowId = flowId,
        nodeDictionaries = dictionaries,
        permissions = permissions,
      ),
    )
}
