/*
 * Contract for stored node table views, reachable by their own id or by flow and node; update
 * applies views with optional permissions and returns a nullable id.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.NodeTableViewId

interface NodeTableViewRepository : IdRepository<NodeTableViewId, NodeTableView> {
    /**
     * Returns null when that flow and node have no stored view.
     */
    suspend fun getByNodeOrNull(flowId: FlowId, nodeId: NodeId): NodeTableView?
    suspend fun update(flowId: FlowId, nodeId: NodeId, views: ViewsToApply, permissions: Permissions? = null): NodeTableViewId?
}
