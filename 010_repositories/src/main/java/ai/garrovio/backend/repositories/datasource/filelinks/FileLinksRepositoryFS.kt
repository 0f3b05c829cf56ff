/*
 * Stores file link records in a "fileLinks" folder under the data path through RepositoryFS, keyed
 * by FileLinkId. Each link points at a path on the local file system. Creating or refreshing a
 * link takes its refresh key and size from FileLinkCreateDTO, and downloading opens the stored
 * path directly. The upload calls report success at once and transfer nothing.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.io.Source
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class FileLinksRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
) : RepositoryFS<FileLinkId, FileLinkInfo>(
    lifetime,
    Path(dbDataPath, folderName),
    serializer, FileLinkInfo.serializer()
), FileLinksRepository {

    companion object {
        const val folderName = "fileLinks"
    }

    override suspend fun createOrGet(filePath: String, name: String?): FileLinkInfo {
        // A null name matches any link with the same path, because the comparison falls back to
        // that link's own name, so createOrGet("/a/b.txt", null) returns the first link for that
        // path whatever its name.
        val existedFileLink = getAll().firstOrNull { it.filePath == filePath && it.name == (name ?: it.name) }
        val fileLinkDTO = FileLinkCreateDTO.create(filePath, name)
        // Without a name, the new link takes the last path segment, e.g. "b.txt" for "/a/b.txt".
        return existedFileLink ?: create(
            name ?: Path(filePath).name,
            filePath,
            fileLinkDTO.refreshKey,
            fileLinkDTO.fileSize
        )
    }


    suspend fun create(name: String, filePath: String, refreshKey: RefreshKey, fileLength: Long): FileLinkInfo {
        // The empty id is only a placeholder until createAndSave passes the assigned id to withId.
        val fileLink = LocalFileLinkInfo(
            FileLinkId.emptyFileLinkId,
            filePath,
            refreshKey,
            fileLength,
            name
        )
        return create(fileLink)
    }


    suspend fun create(fileLink: LocalFileLinkInfo) =
        createAndSave { fileLink.withId(it) }

    override fun FileLinkId.toInteger(): Int = id

    override suspend fun createItem(fileLink: LocalFileLinkInfo): FileLinkId {
        return create(fileLink).id
    }

    /**
     * Each item gets a new id, and the map links its old id to that new one. If two items share an
     * old id, only the last pair stays.
     */
    override suspend fun createItems(items: List<SyncFileLinkInfo>): Map<FileLinkId, FileLinkId> {
        return items.associate { item ->
            item.id to createAndSave { item.withId(it) }.id
        }
    }

    override suspend fun refresh(fileLink: FileLinkInfo): FileLinkInfo {
        val fileLinkDTO = FileLinkCreateDTO.create(fileLink.filePath, fileLink.name)
        // Casts, so a link that is not a LocalFileLinkInfo throws ClassCastException.
        return (fileLink as LocalFileLinkInfo).copy(
            refreshKey = fileLinkDTO.refreshKey,
            fileSize = fileLinkDTO.fileSize,
            name = fileLinkDTO.name
        ).let { save(it) }
    }

    override suspend fun uploadFile(fileLink: FileLinkInfo): Result<FileLinkInfo> {
        return Result.success(fileLink)
    }

    override suspend fun uploadFileProgressFlow(fileLink: FileLinkInfo): Flow<OperationState<Unit>> {
        return flowOf(OperationState.finish(Unit))
    }

    override suspend fun downloadFile(fileLink: FileLinkInfo): Source {
        return Path((fileLink as LocalFileLinkInfo).filePath).source()
    }

    override suspend fun makeLocalFileLink(fileLink: FileLinkInfo): LocalFileLinkInfo {
        return fileLink as LocalFileLinkInfo
    }
}
