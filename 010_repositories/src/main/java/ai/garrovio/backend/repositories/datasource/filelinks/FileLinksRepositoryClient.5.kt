package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.types.identifiers.FileLinkId

class FileLinksRepositoryClient :
    IdRepositoryClient<
        FileLinkId,
        FileLinkInfo,
        >(), FileLinksRepository {

    // Posts the items to "<apiUri>/createItems" and returns the server's id mapping;
    // client errors become BackendException, an empty body EmptyResponseException.
    override suspend fun createItems(items: List<SyncFileLinkInfo>): Map<FileLinkId, FileLinkId> =
        callPostOrThrow("createItems", items)

    override suspend fun refresh(fileLink: FileLinkInfo): FileLinkInfo =
        fileLink
}
