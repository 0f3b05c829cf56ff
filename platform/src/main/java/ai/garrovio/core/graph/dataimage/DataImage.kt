package ai.garrovio.core.graph.dataimage

import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a source node reads: a file, a dataset of the drive, or a table of a database. */
@Serializable
sealed class DataImage {
    abstract val id: DataImageId

    /** The image whose content is read: the file of a drive item, the image itself otherwise. */
    open val mainDataImage: DataImage get() = this

    abstract fun withId(id: Int): DataImage

    /** The same image with the file it reads given [permissions]. */
    open fun withPermission(permissions: Permissions?): DataImage = this

    /** The file image read, or an error when the image reads no file. */
    fun asFileDataImage(): FileDataImage =
        mainDataImage as? FileDataImage ?: throw IllegalStateException("Data image ${id.id} is not a file: $this")
}

/** A file read with the format and schema of [fileContent]. */
@Serializable
@SerialName("file")
data class FileDataImage(
    override val id: DataImageId,
    val fileLink: FileLinkInfo,
    val fileContent: FileContentInfo,
) : DataImage() {
    val name: String get() = fileLink.name
    val fileFormat: FileFormat get() = fileContent.fileFormat
    val schema: FileSchema get() = fileContent.schema
    val refreshKey: RefreshKey get() = fileLink.refreshKey

    /** Whether the image names a file (the empty image names none). */
    val isFilled: Boolean get() = fileLink.filePath.isNotBlank()

    /** The rows the file is expected to hold. */
    val estimatedRows: Long get() = schema.rowsCount

    override fun withId(id: Int): FileDataImage = copy(id = DataImageId(id))

    override fun withPermission(permissions: Permissions?): FileDataImage = copy(
        fileLink = when (val link = fileLink) {
            is LocalFileLinkInfo -> link.copy(permissions = permissions)
            is SyncFileLinkInfo -> link.copy(permissions = permissions)
        }
    )

    fun withSchema(schema: FileSchema): FileDataImage = copy(fileContent = fileContent.copy(schema = schema))

    /** A hash of what a table imported from this file holds when [elementsToRead] rows are read. */
    fun generateTableHash(elementsToRead: Long): Int =
        listOf(fileLink.filePath, refreshKey, fileFormat, schema.fields, elementsToRead).hashCode()

    companion object {
        val empty = FileDataImage(
            DataImageId.emptyDataImageId,
            LocalFileLinkInfo(FileLinkId.emptyFileLinkId, "", RefreshKey(""), 0, ""),
            FileContentInfo(EmptyFileFormat, FileSchema.emptyFileSchema, "", ""),
        )
    }
}

/** A dataset of the drive, read through the file image of its current content. */
@Serializable
@SerialName("drive")
data class DriveDataImage(
    val driveItemId: DriveItemId,
    val fileDataImage: FileDataImage,
) : DataImage() {
    override val id: DataImageId get() = fileDataImage.id
    override val mainDataImage: DataImage get() = fileDataImage

    override fun withId(id: Int): DriveDataImage = copy(fileDataImage = fileDataImage.withId(id))

    override fun withPermission(permissions: Permissions?): DriveDataImage =
        copy(fileDataImage = fileDataImage.withPermission(permissions))
}

/** A table or view of a database, as [connectorMetaRequest] names it. */
@Serializable
@SerialName("database")
data class DatabaseDataImage(
    override val id: DataImageId,
    val connectorMetaRequest: ConnectorMetaRequest,
) : DataImage() {
    val tableName: String? get() = connectorMetaRequest.unitName

    override fun withId(id: Int): DatabaseDataImage = copy(id = DataImageId(id))
}

/** No data chosen yet. */
@Serializable
@SerialName("empty")
data class EmptyDataImage(override val id: DataImageId = DataImageId.emptyDataImageId) : DataImage() {
    override fun withId(id: Int): EmptyDataImage = copy(id = DataImageId(id))
}
