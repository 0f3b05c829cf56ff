package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {

    // Posts the items to "<apiUri>/createItems" and returns the created flows; a failed or empty response is thrown.
    override suspend fun createItems(items: Collection<FlowInfo>): FlowMap =
        callPostOrThrow("createItems", items)
}
