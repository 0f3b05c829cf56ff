package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a user-defined expression function. */
@Serializable
@JvmInline
value class UserFunctionId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())
}
