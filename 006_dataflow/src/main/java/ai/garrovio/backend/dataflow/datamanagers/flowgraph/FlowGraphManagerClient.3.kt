package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.backend.common.http.Client

// Client for the flow-graph manager service.
class FlowGraphManagerClient : Client(), FlowGraphManager {

    override suspend fun getRecentFlows(): List<FlowDescriptor> =
            callGetList<FlowDescriptor>("getRecentFlows/3")

}
