/*
 * Exposes graph-memory storage as one GraphMemoryRepository built from a sync-server sentinel, a
 * filesystem repository and a client repository. Every operation passes its arguments unchanged to
 * the inherited suspendServiceCall, which supplies the repository that the call runs against. This
 * class adds no logic of its own.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId

class GraphMemoryRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: GraphMemoryRepositoryFS,
    remoteRepository: GraphMemoryRepositoryClient
) : AppIdRepositoryRemoteAwareProvider<GraphMemoryId, GraphMemory, GraphMemoryRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository
), GraphMemoryRepository
{

    // The nested create call binds to the repository that the block receives, not to this method.
    // Each method below forwards the same way.
    override suspend fun create(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?
    ): GraphMemoryId
        = suspendServiceCall {
            create(flowId, dictionaries, permissions)
        }

    // Returns the id map built by the selected repository, unchanged.
    override suspend fun createItems(items: List<GraphMemory>): Map<GraphMemoryId, GraphMemoryId>
        = suspendServiceCall {
            createItems(items)
        }

    override suspend fun update(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?
    ): GraphMemoryId
        = suspendServiceCall {
            update(flowId, dictionaries, permissions)
        }

    override suspend fun updateDictionary(
        flowId: FlowId,
        dictionary: NodeDictionary,
        permissions: Permissions?,
    ): GraphMemory
        = suspendServiceCall {
            updateDictionary(flowId, dictionary, permissions)
        }

    override suspend fun getByFlowOrNull(flowId: FlowId): GraphMemory?
        = suspendServiceCall {
            getByFlowOrNull(flowId)
        }

    // Nullable permissions pass through as given, so the selected repository decides how to use
    // them when it must create the memory.
    override suspend fun getByFlowOrCreate(
        flowId: FlowId,
        permissions: Permissions?
    ): GraphMemory
        = suspendServiceCall {
            getByFlowOrCreate(flowId, permissions)
        }
}
