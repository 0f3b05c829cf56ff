/*
 * Serializable record holding the same flow, node, views and optional permissions that the
 * repository's update call takes; permissions may be null.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

@Serializable
internal data class NodeTableViewRepositoryEvent(
    val flowId: FlowId,
    val nodeId: NodeId,
    val views: ViewsToApply,
    val permissions: Permissions?,
)
