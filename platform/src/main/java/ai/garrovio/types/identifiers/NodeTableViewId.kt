package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of the table views saved for a node. */
@Serializable
@JvmInline
value class NodeTableViewId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())
}
