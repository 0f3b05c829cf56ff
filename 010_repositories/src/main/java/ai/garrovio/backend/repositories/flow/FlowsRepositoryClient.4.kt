package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowId

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {

    // An empty response means the flow has no version yet and yields null.
    override suspend fun getLastFlowVersionOrNull(flowId: FlowId): FlowInfo? {
        return callNullableGetOrThrow<FlowInfo>("getLastVersionOrNull/${flowId.id}")
    }
}
