package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of one job run. */
@Serializable
@JvmInline
value class JobRunId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    fun display(): String = "JobRunId($id)"
}
