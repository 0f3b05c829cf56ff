/*
 * Wraps a flow id as a suspend function value, so the descriptor lookup can run later against
 * whichever repository is supplied.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.types.identifiers.FlowId

/** Service call that loads the version descriptors of [flowId]. */
internal class FlowsRepositoryProviderGetFlowVersionDescriptorsClosure2(
    private val flowId: FlowId,
) : suspend (FlowsRepository) -> List<FlowVersionDescriptor> {
    override suspend fun invoke(repository: FlowsRepository): List<FlowVersionDescriptor> =
        repository.getFlowVersionDescriptors(flowId)
}
