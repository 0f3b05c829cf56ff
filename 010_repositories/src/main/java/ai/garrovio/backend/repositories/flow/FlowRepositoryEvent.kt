/*
 * Serializable record of a flow's name, description, settings, nodes and draft nodes keyed by
 * NodeId, plus an optional version id.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/**
 * flowVersionId defaults to null, so callers and serialized input may omit it.
 */
@Serializable
data class FlowRepositoryEvent(
    val name: String,
    val description: String?,
    val flowSettings: ExactFlowSettings?,
    val nodes: List<Node>,
    val draftNodes: Map<NodeId, DraftNode>,
    val flowVersionId: FlowVersionId? = null,
)
