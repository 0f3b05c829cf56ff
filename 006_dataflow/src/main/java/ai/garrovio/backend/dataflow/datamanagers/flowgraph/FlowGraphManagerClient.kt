package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.common.http.Client
import ai.garrovio.graph.flow.FlowGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

// Passes the HTTP client and the FlowGraph type up to the base Client.
class FlowGraphManagerClient(client: HttpClient) : Client(client, typeOf<FlowGraph>()), FlowGraphManager {

    /**
     * Returns all the flows known to the backend, or an empty list when it sends no response
     */
    override suspend fun getAllDataFlows(): List<FlowDescriptor> {
        return callGetList<FlowDescriptor>("getAllDataFlows")
    }

    override suspend fun getRecentFlows(): List<FlowDescriptor> =
            callGetList<FlowDescriptor>("getRecentFlows/3")

    // Fetches the given version of the flow graph, or the current graph when no version is given.
    override suspend fun getFlowGraph(
        flowId: FlowId,
        flowVersionId: FlowVersionId?
    ): FlowGraph {

        if (flowVersionId != null) {
            return callGetOrThrow("getFlowGraphVersion/${flowId.id}/${flowVersionId.id}")
        }
        return callGetOrThrow("getFlowGraph/${flowId.id}")

    }

    // Requests the flow graph, for the given version when one is set; failures are thrown.
    public override suspend fun getFlowGraphWithMemory(
        flowId: FlowId,
        flowVersionId: FlowVersionId?,
    ): FlowGraphWithMemory {
        val pathFlowVersionId = flowVersionId?.let { "/${it.id}" } ?: ""
        return callGetOrThrow<FlowGraphWithMemory>("getFlowGraphWithMemory/${flowId.id}$pathFlowVersionId")
    }

    // Yields null when the server answers with an empty body.
    override suspend fun getFlowJobDescriptionOrNull(flowId: FlowId): FlowJobDescriptor? =
        callNullableGetOrThrow<FlowJobDescriptor>("${FlowGraphManager::getFlowJobDescriptionOrNull.name}/${flowId.id}")

    // GET request with timing, logging and error translation done by Client.callGetOrThrow
    override suspend fun getFlowJobDescription(id: FlowJobId): FlowJobDescriptor {
        val path = "getFlowJobDescription/${id.id}"
        return callGetOrThrow<FlowJobDescriptor>(path)
    }

    override suspend fun getFlowJobDescriptions(): List<FlowJobDescriptor> {
        val methodName = FlowGraphManagerClient::getFlowJobDescriptions.name

        // GET request; an empty response yields an empty list
        return callGetList(methodName)
    }
}
