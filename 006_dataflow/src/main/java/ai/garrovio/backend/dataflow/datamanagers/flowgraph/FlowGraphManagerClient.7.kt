package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.identifiers.FlowJobId

class FlowGraphManagerClient: FlowGraphManager, Client() {
    // GET request with timing, logging and error translation done by Client.callGetOrThrow
    override suspend fun getFlowJobDescription(id: FlowJobId): FlowJobDescriptor {
        val path = "getFlowJobDescription/${id.id}"
        return callGetOrThrow<FlowJobDescriptor>(path)
    }
}
