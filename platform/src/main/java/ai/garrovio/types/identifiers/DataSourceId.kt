package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of a data source. */
@Serializable
@JvmInline
value class DataSourceId(val id: String)
