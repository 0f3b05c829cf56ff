/*
 * Captures every argument of a flow update up front, so the update can be passed around as a
 * suspend function and run later against any repository.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId

/** Service call that updates [flowId] with the captured name, graph and settings. */
internal class FlowsRepositoryProviderUpdateFlowClosure2(
    private val flowId: FlowId,
    private val name: String,
    private val graph: GraphDeclaration,
    private val flowSettings: ExactFlowSettings,
    private val async: Boolean,
) : suspend (FlowsRepository) -> FlowVersionId {
    /**
     * Arguments are forwarded unchanged and in declared order; the returned version id comes from
     * the repository.
     */
    override suspend fun invoke(repository: FlowsRepository): FlowVersionId =
        repository.updateFlow(flowId, name, graph, flowSettings, async)
}
