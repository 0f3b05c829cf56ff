package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId
import org.springframework.beans.factory.annotation.Value

class GraphMemoryRepositoryClient(
    @Value("\${cron.host.api.graphmemory:}")
    private val mnemoryUrl: String,
) : IdRepositoryClient<GraphMemoryId>("graphmemory", projectUrl = mnemoryUrl), GraphMemoryRepository {

    override suspend fun getByFlowOrCreate(
        flowId: FlowId,
        permissions: Permissions?,
    ): GraphMemory {
        return callPostOrThrow("getByFlowOrCreate", DictionariesRepositoryEvent(flowId, emptyList(), permissions))
    }

    override fun GraphMemoryId.toStr() = id.toString()
}
