package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a variant of a dataset. */
@Serializable
@JvmInline
value class VariantId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())
}
