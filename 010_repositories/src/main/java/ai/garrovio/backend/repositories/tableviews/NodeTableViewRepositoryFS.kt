/*
 * Keeps node table views as serialized JSON records in a "tableViews" folder under the data path,
 * with storage handled by RepositoryFS. update works as an upsert: it looks for an existing view
 * for the flow and node and either creates a new record or saves a copy with replaced views.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.NodeTableViewId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class NodeTableViewRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
) : RepositoryFS<NodeTableViewId, NodeTableView>(
    lifetime,
    Path(dbDataPath, folderName),
    serializer,
    NodeTableView.serializer()
), NodeTableViewRepository {
    companion object {
        const val folderName = "tableViews"
    }

    override suspend fun update(flowId: FlowId, nodeId: NodeId, views: ViewsToApply, permissions: Permissions?): NodeTableViewId {
        // The lookup reads every stored view, so its cost grows with the number of records.
        val current = getByNodeOrNull(flowId, nodeId)
        return if (current == null) {
            // The view's id is built from the key that createAndSave supplies, so the record's key
            // and its id agree.
            this.createAndSave { keyId ->
                NodeTableView(
                    id = NodeTableViewId(keyId),
                    flowId = flowId,
                    nodeId = nodeId,
                    views = views,
                    permissions = permissions,
                )
            }.id
        } else {
            // The copy keeps the found record's id, flowId and nodeId, changing only views.
            this.save(current.copy(views = views)).id
        }
    }

    // Latest view (highest id) stored for the given flow node
    override suspend fun getByNodeOrNull(flowId: FlowId, nodeId: NodeId): NodeTableView? {
        // Returns null when nothing matches; if views with ids 3 and 7 both match, id 7 wins.
        return this.getAll()
            .filter {
                it.flowId == flowId && it.nodeId == nodeId
            }.maxByOrNull { it.id.id }
    }

    /**
     * Exposes the raw integer inside the typed id as RepositoryFS's key form.
     */
    override fun NodeTableViewId.toInteger(): Int = this.id
}
