package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId

public class FlowGraphManagerClient(
    private val getApiUri: () -> String
) : Client(getApiUri), FlowGraphManager {
    // Requests the flow graph, for the given version when one is set; failures are thrown.
    public override suspend fun getFlowGraphWithMemory(
        flowId: FlowId,
        flowVersionId: FlowVersionId?,
    ): FlowGraphWithMemory {
        val pathFlowVersionId = flowVersionId?.let { "/${it.id}" } ?: ""
        return callGetOrThrow<FlowGraphWithMemory>("getFlowGraphWithMemory/${flowId.id}$pathFlowVersionId")
    }
}
