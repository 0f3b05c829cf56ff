package ai.garrovio.types.api.sources

import kotlinx.serialization.Serializable

/** The file formats a file source is read from. */
@Serializable
enum class DataSourceType { CSV, XLS }
