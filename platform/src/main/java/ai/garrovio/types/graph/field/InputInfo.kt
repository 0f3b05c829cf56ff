package ai.garrovio.types.graph.field

import ai.garrovio.types.identifiers.NodeId

/** An input table of a node: the node it comes from, the alias the node's SQL or prompt names it by, its fields. */
data class InputInfo(
    val nodeId: NodeId,
    val alias: String,
    val fields: List<CompiledField>,
)
