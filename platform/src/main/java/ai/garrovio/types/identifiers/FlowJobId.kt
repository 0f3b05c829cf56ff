package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a flow job (a flow run on a schedule or by the API). */
@Serializable
@JvmInline
value class FlowJobId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    fun display(): String = "FlowJobId($id)"
}
