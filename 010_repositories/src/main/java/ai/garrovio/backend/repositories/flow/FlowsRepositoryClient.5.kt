package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

class FlowsRepositoryClient : IdRepositoryClient<FlowId>(), FlowsRepository {

    // Posts the new flow to "create" and returns its id, throwing if the call fails or the reply is empty.
    override suspend fun create(
        name: String,
        description: String?,
        flowSettings: ExactFlowSettings?,
        nodes: List<Node>,
        draftNodes: Map<NodeId, DraftNode>,
        permissions: Permissions?,
    ): FlowId = callPostOrThrow(
        "create",
        FlowRepositoryEvent(
            name = name,
            description = description,
            flowSettings = flowSettings,
            nodes = nodes,
            draftNodes = draftNodes,
        )
    )

}
