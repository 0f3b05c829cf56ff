/*
 * Implements the flow repository operations by handing every call to suspendServiceCall from the
 * base provider, which holds a file-system repository and a client repository together with a sync
 * sentinel. Each override passes its arguments unchanged into a block that calls the method of the
 * same name. Which repository serves a call, and how failures surface, is decided in the base
 * class, not here. No state is kept beyond what the constructor hands to the base class.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId

/**
 * The file-system repository becomes repoLocal and the client becomes repoRemote; elementFactory
 * is the only constructor value this class keeps as its own overridden property.
 */
class FlowsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: FlowsRepositoryFS,
    remoteRepository: FlowsRepositoryClient,
    override val elementFactory: ElementFactory
) : AppIdRepositoryRemoteAwareProvider<FlowVersionId, FlowInfo, FlowsRepository>(
    syncServerSentinel = syncServerSentinel,
    repoLocal = localRepository,
    repoRemote = remoteRepository
), FlowsRepository {
    /**
     * The unqualified call inside the block has to bind to the block's receiver repository; if it
     * bound to this class instead, the method would call itself without end.
     */
    override suspend fun getLastFlowVersionOrNull(flowId: FlowId): FlowInfo? =
        suspendServiceCall { getLastFlowVersionOrNull(flowId) }

    override suspend fun getFlowVersionDescriptors(flowId: FlowId): List<FlowVersionDescriptor> =
        suspendServiceCall { getFlowVersionDescriptors(flowId) }


    override suspend fun copyDataFlow(flowId: FlowId): FlowId =
        suspendServiceCall { copyDataFlow(flowId) }

    override suspend fun getFlowUiPermissionsOrNull(flowId: FlowId): UiPermissions? =
        suspendServiceCall { getFlowUiPermissionsOrNull(flowId) }

    override suspend fun updateFlowPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta
    ): UiPermissions = suspendServiceCall { updateFlowPermissions(flowId, permissionsDelta) }

    override suspend fun deleteFlow(flowId: FlowId): Unit =
        suspendServiceCall { deleteFlow(flowId) }


    override suspend fun makeVersionActive(flowVersionId: FlowVersionId): FlowVersionId =
        suspendServiceCall { makeVersionActive(flowVersionId) }

    override suspend fun createFlowFromVersion(flowVersionId: FlowVersionId): FlowId =
        suspendServiceCall { createFlowFromVersion(flowVersionId) }

    /**
     * Arguments are forwarded by position, so their order must match the create signature of the
     * repository reached inside the block.
     */
    override suspend fun create(
        name: String,
        description: String?,
        flowSettings: ExactFlowSettings?,
        nodes: List<Node>,
        draftNodes: Map<NodeId, DraftNode>,
        permissions: Permissions?
    ): FlowId = suspendServiceCall {
        create(name, description, flowSettings, nodes, draftNodes, permissions)
    }

    override suspend fun createItems(items: Collection<FlowInfo>): FlowMap =
        suspendServiceCall { createItems(items) }

    /**
     * Named arguments keep this forwarding correct even if the parameter order of updateFlow
     * changes, and async is passed through untouched.
     */
    override suspend fun updateFlow(
        flowId: FlowId,
        name: String,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings?,
        async: Boolean
    ): FlowVersionId = suspendServiceCall {
        updateFlow(
            flowId = flowId,
            name = name,
            graph = graph,
            flowSettings = flowSettings,
            async = async
        )
    }
}
