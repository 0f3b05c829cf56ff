package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a link to an uploaded file. */
@Serializable
@JvmInline
value class FileLinkId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    companion object {
        /** Stands for a link not stored yet. */
        val emptyFileLinkId = FileLinkId(0)
    }
}
