package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowVersionId

// Client that calls the flow endpoints.
class FlowsRepositoryClient(
    override val objectDirectory: String,
) : IdRepositoryClient(), FlowsRepository {

    // Sends a PUT to makeVersionActive. The inherited callPutOrThrow logs how long the request
    // took and turns error responses into a BackendException.
    override suspend fun makeVersionActive(flowVersionId: FlowVersionId): FlowVersionId =
        callPutOrThrow("makeVersionActive/${flowVersionId.id}")
}
