package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.backend.common.http.Client

public class FlowGraphManagerClient: FlowGraphManager, Client() {
    /**
     * Returns all the flows known to the backend, or an empty list when it sends no response
     */
    override suspend fun getAllDataFlows(): List<FlowDescriptor> {
        return callGetList<FlowDescriptor>("getAllDataFlows")
    }
}
