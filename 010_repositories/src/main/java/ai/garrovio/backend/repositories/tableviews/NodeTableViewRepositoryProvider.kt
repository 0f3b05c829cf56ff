/*
 * Serves node table views by flow and node, reading and updating them through either the local
 * file repository or the sync server client. The base provider makes the choice between them
 * through suspendServiceCall.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.NodeTableViewId

// Every call is forwarded to the repository selected by suspendServiceCall.
class NodeTableViewRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: NodeTableViewRepositoryFS,
    remoteRepository: NodeTableViewRepositoryClient,
) : AppIdRepositoryRemoteAwareProvider<NodeTableViewId, NodeTableView, NodeTableViewRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository,
), NodeTableViewRepository {

    /**
     * A null result means the selected repository holds no view for this flow and node pair.
     */
    override suspend fun getByNodeOrNull(flowId: FlowId, nodeId: NodeId): NodeTableView? =
        suspendServiceCall { getByNodeOrNull(flowId, nodeId) }

    /**
     * permissions may be null; the view id or null is returned exactly as the selected repository
     * gives it.
     */
    override suspend fun update(
        flowId: FlowId,
        nodeId: NodeId,
        views: ViewsToApply,
        permissions: Permissions?,
    ): NodeTableViewId? = suspendServiceCall { update(flowId, nodeId, views, permissions) }
}
