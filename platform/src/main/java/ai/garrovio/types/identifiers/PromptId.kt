package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a GPT prompt. */
@Serializable
@JvmInline
value class PromptId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())
}
