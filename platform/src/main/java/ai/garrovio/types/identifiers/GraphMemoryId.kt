package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a stored graph memory (a dictionary kept for a flow). */
@Serializable
@JvmInline
value class GraphMemoryId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())
}
