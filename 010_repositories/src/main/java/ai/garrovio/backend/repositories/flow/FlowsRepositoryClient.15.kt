package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowVersionId

class FlowsRepositoryClient : IdRepositoryClient<FlowVersionId, FlowInfo>(), FlowsRepository {

    override fun FlowVersionId.toStr(): String = id.toString()

    // Any failure is logged and yields an empty list
    private suspend fun getFutureFlowVersionIds(count: Int): List<FlowVersionId> =
        put<List<FlowVersionId>>("getFutureFlowVersionIds/$count")
            .getOrElse { error ->
                Client.logger.warn(error) { "Error call getFutureFlowVersionIds" }
                emptyList()
            }

}
