package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import ai.garrovio.graph.flow.FlowGraph
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId

class FlowGraphManagerClient(

) : Client(

), FlowGraphManager {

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

}
