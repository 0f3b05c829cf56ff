package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.types.identifiers.FileLinkId
import io.ktor.client.HttpClient

class FileLinksRepositoryClient(
    httpClient: HttpClient,
    apiUri: String,
    apiPrefix: String,
): IdRepositoryClient<FileLinkId, FileLinkInfo>(httpClient, apiUri, apiPrefix),
    FileLinksRepository {

    /**
     * Create a file link, or get the existing one
     * @param filePath the file path to create/get the link for
     * @param name optional name for the file link
     * @return the local FileLinkInfo for filePath
     */
    override suspend fun createOrGet(
        filePath: String,
        name: String?
    ): FileLinkInfo {
        val fileLinkDTO = FileLinkCreateDTO.create(filePath, name)
        val syncFileLinkInfo = callPostOrThrow<SyncFileLinkInfo>(path = "create", body = fileLinkDTO)
        return syncFileLinkInfo.getLocalFileLinkInfo(filePath)
    }
}
