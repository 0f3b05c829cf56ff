/*
 * Serves flow lists, flow graphs and flow job descriptors through the FlowGraphManager interface,
 * built from a sync sentinel, a file-system manager and a client manager. Each method passes the
 * same call with unchanged arguments to the base class's suspendServiceCall and returns its result
 * as is.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.repositories.provider.AppServiceRemoteAwareProvider
import ai.garrovio.graph.flow.FlowGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId

/**
 * The constructor only hands its three collaborators to the base class, while implementing
 * FlowGraphManager lets callers use this provider as an ordinary manager.
 */
class FlowGraphManagerProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: FlowGraphManagerFS,
    remoteRepository: FlowGraphManagerClient,
): AppServiceRemoteAwareProvider<FlowGraphManager>(syncServerSentinel, localRepository, remoteRepository),
    FlowGraphManager {

    override suspend fun getAllDataFlows(): List<FlowDescriptor> {
        return suspendServiceCall { getAllDataFlows() }
    }

    override suspend fun getRecentFlows(): List<FlowDescriptor> {
        return suspendServiceCall { getRecentFlows() }
    }

    /**
     * A null flowVersionId is forwarded as null, so the manager that runs the call decides what it
     * means.
     */
    override suspend fun getFlowGraph(flowId: FlowId, flowVersionId: FlowVersionId?): FlowGraph {
        return suspendServiceCall { getFlowGraph(flowId, flowVersionId) }
    }

    override suspend fun getFlowGraphWithMemory(flowId: FlowId, flowVersionId: FlowVersionId?): FlowGraphWithMemory {
        return suspendServiceCall { getFlowGraphWithMemory(flowId, flowVersionId) }
    }

    /**
     * This lookup is by FlowId, unlike getFlowJobDescription, and a null result is returned
     * unchanged.
     */
    override suspend fun getFlowJobDescriptionOrNull(flowId: FlowId): FlowJobDescriptor? {
        return suspendServiceCall { getFlowJobDescriptionOrNull(flowId) }
    }

    override suspend fun getFlowJobDescription(id: FlowJobId): FlowJobDescriptor {
        return suspendServiceCall { getFlowJobDescription(id) }
    }

    override suspend fun getFlowJobDescriptions(): List<FlowJobDescriptor> {
        return suspendServiceCall { getFlowJobDescriptions() }
    }
}
