package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a table written by a job run. */
@Serializable
@JvmInline
value class JobRunTableId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())
}
