package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** A node of a flow in one state of its settings: its id and the hash of those settings. */
@Serializable
data class DeclaredNodeReference(
    val nodeId: NodeId,
    val hashId: HashId,
) {
    val nodeHash: HashId get() = hashId

    fun display(): String = "Node(${nodeId.id}, ${hashId.hash})"
}
