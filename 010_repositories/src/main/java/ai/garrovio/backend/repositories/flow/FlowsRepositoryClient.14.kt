package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {

    // Sends a PUT without a body; failures are logged and rethrown as exceptions.
    override suspend fun createFlowFromVersion(flowVersionId: FlowVersionId): FlowId {
        return callPutOrThrow("createFlowFromVersion/${flowVersionId.id}")
    }

}
