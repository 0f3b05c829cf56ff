/*
 * Declares the repository contract for file links and adds conversions from a local link to its
 * sync form. A link's file path is turned into one flat token by swapping path separators and
 * colons for underscores. A local link becomes a sync link with the same id, refresh key, size,
 * name and permissions, but with that flattened path.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.coroutines.flow.Flow
import kotlinx.io.Source
import kotlinx.io.files.Path

public interface FileLinksRepository : IdRepository<FileLinkId, FileLinkInfo> {
    public suspend fun createOrGet(filePath: String, name: String? = null): FileLinkInfo
    public suspend fun createItem(fileLink: LocalFileLinkInfo): FileLinkId
    public suspend fun createItems(items: List<SyncFileLinkInfo>): Map<FileLinkId, FileLinkId>

    public suspend fun refresh(fileLink: FileLinkInfo): FileLinkInfo
    public suspend fun uploadFile(fileLink: FileLinkInfo): Result<FileLinkInfo>
    public suspend fun uploadFileProgressFlow(
        fileLink: FileLinkInfo,
    ): Flow<OperationState<Unit>>

    public suspend fun downloadFile(fileLink: FileLinkInfo): Source

    public suspend fun makeLocalFileLink(fileLink: FileLinkInfo): LocalFileLinkInfo
}

/**
 * The path goes through Path first, so on either separator style "/home/x/a.txt" becomes
 * "_home_x_a.txt".
 */
val String.syncFilePath
    get() = Path(this).toString()
        .replace("/", "_")
        .replace("\\", "_")
        .replace(":", "_")

/**
 * An existing sync link is returned unchanged, so its path is not flattened again.
 */
val FileLinkInfo.asSyncFileLinkInfo
    get() = when (this) {
        is LocalFileLinkInfo -> SyncFileLinkInfo(
            id,
            filePath.syncFilePath,
            refreshKey,
            fileSize,
            name,
            permissions
        )

        is SyncFileLinkInfo -> this
    }
