package ai.garrovio.api.types.dataimage

import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.serialization.Serializable

/** Asks to read the data image [dataImageId] again with [fileFormat]. */
@Serializable
data class UpdateFileDataImageDTO(
    val dataImageId: DataImageId,
    val fileFormat: FileFormat,
)

/**
 * A file data image as the source editor shows it. [fileSize] is the size in bytes, as text;
 * [isAccess] are the permissions of the file: who may read it (null when the file is open to everyone).
 */
@Serializable
data class FileDataImageState(
    val id: DataImageId,
    val fileLinkId: FileLinkId,
    val name: String,
    val filePath: String,
    val fileFormat: FileFormat,
    val schema: FileSchema,
    val fileSize: String,
    val refreshKey: RefreshKey,
    val isAccess: Permissions?,
)

/** What a file data image holds, and when it was first and last read. */
@Serializable
data class FileDataImageInstanceState(
    val dataImageId: DataImageId,
    val createdAt: String,
    val updatedAt: String,
    val filePath: String,
    val rowsNumber: Int,
    val columnsNumber: Int,
) {
    companion object {
        /** Stands for an image that could not be read. */
        val emptyFileDataImageInstanceState = FileDataImageInstanceState(DataImageId.emptyDataImageId, "", "", "", 0, 0)
    }
}
