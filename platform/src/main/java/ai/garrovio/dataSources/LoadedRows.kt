package ai.garrovio.dataSources

import kotlinx.serialization.Serializable

/** One row read from a file: its number in the file, and its cells as text. */
@Serializable
data class FileContentRow(val rowId: Long, val values: List<String?>)

/** A chunk of rows read from a file, with the messages about the rows that could not be read. */
@Serializable
data class LoadedRows(
    val data: List<FileContentRow>,
    val errors: List<String> = emptyList(),
)
