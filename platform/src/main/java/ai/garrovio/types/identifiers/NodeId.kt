package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a node in a flow graph. */
@Serializable
@JvmInline
value class NodeId(val id: String)
