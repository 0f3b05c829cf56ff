package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory

class GraphMemoryRepositoryClient :
  IdRepositoryClient(),
  GraphMemoryRepository {

  // Loads every graph memory from the backend. The request is timed and logged, a 4xx reply
  // becomes a BackendException, and an empty reply gives an empty list.
  public override suspend fun getAll(): List<GraphMemory> = callGetList("getAll")
}
