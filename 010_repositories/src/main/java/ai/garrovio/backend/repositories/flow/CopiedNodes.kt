/*
 * Holds a list of graph nodes together with draft nodes keyed by node id.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.types.identifiers.NodeId

data class CopiedNodes(
    val nodes: List<Node>,
    val draftMap: Map<NodeId, DraftNode>,
)
