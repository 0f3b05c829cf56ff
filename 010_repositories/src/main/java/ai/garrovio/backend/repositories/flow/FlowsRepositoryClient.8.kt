package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowId

class FlowsRepositoryClient : IdRepositoryClient, FlowsRepository {

    override suspend fun getFlowVersionDescriptors(flowId: FlowId): List<FlowVersionDescriptor> =
        callGetOrThrow("getFlowVersionDescriptors/${flowId.id}")

}
