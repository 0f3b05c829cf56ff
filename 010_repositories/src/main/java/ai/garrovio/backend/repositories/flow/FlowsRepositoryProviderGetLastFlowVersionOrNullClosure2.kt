package ai.garrovio.backend.repositories.flow

import ai.garrovio.types.identifiers.FlowId

/** Service call that loads the last version of [flowId], if any. */
internal class FlowsRepositoryProviderGetLastFlowVersionOrNullClosure2(
    private val flowId: FlowId,
) : suspend (FlowsRepository) -> FlowInfo? {
    override suspend fun invoke(repository: FlowsRepository): FlowInfo? =
        repository.getLastFlowVersionOrNull(flowId)
}
