/*
 * Combines id-keyed storage of GraphMemory with the importer contract, and adds lookup by flow and
 * bulk insertion.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId

interface GraphMemoryRepository : IdRepository<GraphMemoryId, GraphMemory>, GraphMemoryImporter {
    /**
     * A nullable result covers a flow that has no memory, while getByFlowOrCreate has a non-null
     * return type and so always yields one.
     */
    suspend fun getByFlowOrNull(flowId: FlowId): GraphMemory?
    suspend fun getByFlowOrCreate(
        flowId: FlowId,
        permissions: Permissions? = null
    ): GraphMemory

    /**
     * Takes a whole list in one suspending call and answers with a map whose keys and values are
     * both GraphMemoryId.
     */
    suspend fun createItems(items: List<GraphMemory>): Map<GraphMemoryId, GraphMemoryId>
}
