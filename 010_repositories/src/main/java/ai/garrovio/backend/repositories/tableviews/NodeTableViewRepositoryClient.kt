/*
 * Exposes node table views through HTTP calls made with the inherited helpers, each addressed by a
 * relative path. Reads turn an EmptyResponseException into an empty list or null, while update
 * sends a single event payload and returns the resulting view id.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.NodeTableViewId
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

public class NodeTableViewRepositoryClient(client: HttpClient) :
    IdRepositoryClient<NodeTableViewId, NodeTableView>(client, typeOf<NodeTableView>()),
    NodeTableViewRepository {

    /**
     * The view id's inner value, as a string, becomes the last path segment of getOrNull requests.
     */
    override fun NodeTableViewId.toStr(): String = id.toString()

    override suspend fun getAll(): List<NodeTableView> =
        try {
            // Only EmptyResponseException means there are no views; every other exception still
            // reaches the caller.
            callGetList("getAll")
        } catch (e: EmptyResponseException) {
            emptyList()
        }

    override suspend fun getOrNull(id: NodeTableViewId): NodeTableView? =
        try {
            callNullableGetOrThrow("getOrNull/${id.toStr()}")
        } catch (e: EmptyResponseException) {
            null
        }

    override suspend fun getByNodeOrNull(flowId: FlowId, nodeId: NodeId): NodeTableView? =
        try {
            // The flow id comes before the node id in the path.
            callNullableGetOrThrow("getByNodeOrNull/${flowId.id}/${nodeId.id}")
        } catch (e: EmptyResponseException) {
            null
        }

    /**
     * Unlike the reads, this catches nothing, so any exception from callPutOrThrow reaches the
     * caller.
     */
    override suspend fun update(
        flowId: FlowId,
        nodeId: NodeId,
        views: ViewsToApply,
        permissions: Permissions?,
    ): NodeTableViewId =
        callPutOrThrow(
            "update",
            NodeTableViewRepositoryEvent(flowId, nodeId, views, permissions),
        )
}
