package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a node in a flow graph. */
@Serializable
@JvmInline
value class NodeId(val id: String) {
    /** Whether the id names no node (an input not connected yet). */
    fun isEmpty(): Boolean = id.isEmpty()

    fun display(): String = "NodeId($id)"
}
