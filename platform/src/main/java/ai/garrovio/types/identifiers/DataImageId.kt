package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a data image: the loaded content of a data source. */
@Serializable
@JvmInline
value class DataImageId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    /** The data source this image was loaded from; an image is stored under its own id. */
    val dataSourceId: DataSourceId get() = DataSourceId(id.toString())

    /** Whether this is [emptyDataImageId]: no image is chosen. */
    fun isEmpty(): Boolean = this == emptyDataImageId

    companion object {
        /** Stands for an image not stored yet. */
        val emptyDataImageId = DataImageId(0)
    }
}
