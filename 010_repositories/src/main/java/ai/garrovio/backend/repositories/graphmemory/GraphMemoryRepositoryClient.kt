package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

// Hands the HTTP client and the graph memory type over to the base repository client.
class GraphMemoryRepositoryClient(client: HttpClient) : IdRepositoryClient<GraphMemory>(client, typeOf<GraphMemory>()), GraphMemoryRepository {
    override fun getKotlinObjectSerializer() = GraphMemorySerializer
}
