package ai.garrovio.types.graph.tableData

import kotlinx.serialization.Serializable

/** The id of one load of a node's table: each new result of a node gets a new fetch id. */
@Serializable
@JvmInline
value class FetchId(val id: String) {
    companion object {
        fun fromInt(id: Int): FetchId = FetchId(id.toString())
    }
}
