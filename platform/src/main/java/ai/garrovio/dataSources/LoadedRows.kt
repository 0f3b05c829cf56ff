package ai.garrovio.dataSources

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import kotlinx.serialization.Serializable

/** One row read from a file: its number among the file's data rows (from 1), and its cells as text. */
@Serializable
data class FileContentRow(val rowId: Int, val values: List<String?>)

/** A chunk of rows read from a file, with the messages about the rows that could not be read. */
@Serializable
data class LoadedRows(
    val data: List<FileContentRow>,
    val errors: List<String> = emptyList(),
)

/** The schema guessed for a file, with the format the file was read with. */
data class FileSchemaWithFormat<out F : FileFormat>(val schema: FileSchema, val fileFormat: F)
