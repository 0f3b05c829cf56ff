package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.identifiers.FlowId

class FlowGraphManagerClient(override val apiUri: String) : Client(), FlowGraphManager {

    // Yields null when the server answers with an empty body.
    override suspend fun getFlowJobDescriptionOrNull(flowId: FlowId): FlowJobDescriptor? =
        callNullableGetOrThrow<FlowJobDescriptor>("${FlowGraphManager::getFlowJobDescriptionOrNull.name}/${flowId.id}")

}
