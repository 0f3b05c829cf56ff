package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of one stored version of a flow. */
@Serializable
@JvmInline
value class FlowVersionId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    /** The id alone, as the versions' file names hold it. */
    override fun toString(): String = id.toString()
}
