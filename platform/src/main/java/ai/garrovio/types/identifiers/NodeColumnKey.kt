package ai.garrovio.types.identifiers

/** A column of a node's table, by the node's id and the column's name. */
data class NodeColumnKey(val nodeId: NodeId, val columnName: String)
