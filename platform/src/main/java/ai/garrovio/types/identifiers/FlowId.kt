package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a flow. */
@Serializable
@JvmInline
value class FlowId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    fun display(): String = "FlowId($id)"

    companion object {
        /** Stands for no flow, before one is stored. */
        val emptyFlowId = FlowId(0)
    }
}
