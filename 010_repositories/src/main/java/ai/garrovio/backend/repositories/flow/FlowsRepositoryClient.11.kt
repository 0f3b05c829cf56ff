package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.multithread.ReentryCoroutine
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {
    private val asyncSender = ReentryCoroutine(actionLabel = "Flow updates")

    /**
     * @param async When false, the flow update HTTP call is performed synchronously and any error is thrown. When true
     * and a next version id is available, the call is launched through [asyncSender] and the returned id is the
     * *requested* version (already the next id); a send failure is thrown inside that background coroutine instead
     * of to the caller.
     */
    override suspend fun updateFlow(
        flowId: FlowId,
        name: String,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings?,
        async: Boolean,
    ): FlowVersionId? {
        val nextFlowId = getNextFlowVersionId()

        val update = FlowRepositoryEvent(
            name = name,
            icon = null,
            flowSettings = flowSettings,
            graphNodes = graph.allNodes.toList(),
            graphDraftNodes = graph.draftNodes,
            flowId = nextFlowId
        )

        val innerUrl = "updateFlow/${flowId.id}"

        if (async && nextFlowId != null) {
            asyncSender.launch("SendFlowUpdates", flowId.display()) {
                callPutOrThrow<FlowVersionId>(innerUrl, update)
            }
            return nextFlowId // the version being applied (already the next id)
        }

        return callPutOrThrow(innerUrl, update)
    }
}
