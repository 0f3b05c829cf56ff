package ai.garrovio.core.graph.dataimage

import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.nio.file.Paths

/** A link to a file: a file of this server ([LocalFileLinkInfo]) or one kept by the sync server ([SyncFileLinkInfo]). */
@Serializable
sealed class FileLinkInfo : InfoWithPermissions<FileLinkId> {
    abstract override val id: FileLinkId
    abstract val filePath: String
    abstract val refreshKey: RefreshKey
    abstract val fileSize: Long
    abstract val name: String
    abstract override val permissions: Permissions?
}

/** A file of this server, at [filePath]. */
@Serializable
@SerialName("local")
data class LocalFileLinkInfo(
    override val id: FileLinkId,
    override val filePath: String,
    override val refreshKey: RefreshKey,
    override val fileSize: Long,
    override val name: String,
    override val permissions: Permissions? = null,
) : FileLinkInfo() {
    override fun withId(newId: Int): LocalFileLinkInfo = copy(id = FileLinkId(newId))

    /** The same file taken from [folder] (the file name kept). */
    fun withFolder(folder: String): LocalFileLinkInfo =
        copy(filePath = folder + Paths.get(filePath).fileName.toString())
}

/** A file kept by the sync server under [filePath]. */
@Serializable
@SerialName("sync")
data class SyncFileLinkInfo(
    override val id: FileLinkId,
    override val filePath: String,
    override val refreshKey: RefreshKey,
    override val fileSize: Long,
    override val name: String,
    override val permissions: Permissions? = null,
) : FileLinkInfo() {
    override fun withId(newId: Int): SyncFileLinkInfo = copy(id = FileLinkId(newId))
}
