package ai.garrovio.core.graph.dataimage

import ai.garrovio.core.api.datasource.ImportSchema
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.types.identifiers.DataImageId
import kotlinx.serialization.Serializable

/** What a file holds: its fields, its number of rows and columns, and whether the field types were inferred from the values. */
@Serializable
data class FileSchema(
    val fields: List<FieldDeclaration>,
    val rowsCount: Long,
    val columnsCount: Int,
    val typesInferred: Boolean,
    val defaultSheetName: String? = null,
) {
    /** A data image of this schema, for the file of [fileLink] read with [fileFormat]. */
    fun toFileDataImage(
        id: DataImageId,
        fileLink: FileLinkInfo,
        fileFormat: FileFormat,
        createdAt: String,
        updatedAt: String,
    ): FileDataImage = FileDataImage(id, fileLink, FileContentInfo(fileFormat, this, createdAt, updatedAt))

    companion object {
        val emptyFileSchema = FileSchema(emptyList(), 0, 0, false)
    }
}

/** The schema of a file kept in an older export's [schema]. */
fun getFileSchema(schema: ImportSchema): FileSchema =
    FileSchema(schema.fields, schema.rowsCount, schema.fields.size, typesInferred = schema.fields.isNotEmpty())

/** What was read from a file: the format it was read with, its schema, and when it was first and last read. */
@Serializable
data class FileContentInfo(
    val fileFormat: FileFormat,
    val schema: FileSchema,
    val createdAt: String,
    val updatedAt: String,
)
