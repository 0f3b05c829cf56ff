package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.sink
import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.coroutines.withContext
import kotlinx.io.Source
import kotlinx.io.files.Path

class FileLinksRepositoryClient(
    // region repositoryPath
    private val repositoryPath: Path
    // endregion
) : IdRepositoryClient<FileLinkId, FileLinkInfo>(), FileLinksRepository {

    // region downloadFile
    override suspend fun downloadFile(fileLink: FileLinkInfo): Source {
        Client.logger.info { "Downloading FileLink(${fileLink.id})" }
        val filePath = Path(repositoryPath, fileLink.filePath)
        return if (filePath.exists()) {
            Client.logger.info { "File FileLink(id=${fileLink.id}) is present on disk" }
            filePath.source()
        } else {
            Client.logger.info { "File FileLink(id=${fileLink.id}) not present on disk, try to download" }
            download(fileLink)
        }
    }

    // endregion

    // region makeLocalFileLink
    override suspend fun makeLocalFileLink(fileLink: FileLinkInfo): LocalFileLinkInfo {
        if (fileLink is LocalFileLinkInfo) {
            return fileLink
        }

        val localDir = Path(repositoryPath, fileLink.filePath)
        if (!localDir.exists()) {
            // Fetch the file and store it under the repository path
            withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                download(fileLink).transferTo(localDir.sink())
            }
        }
        return LocalFileLinkInfo(
            id = fileLink.id,
            filePath = localDir.toString(),
            refreshKey = fileLink.refreshKey,
            fileSize = fileLink.fileSize,
            name = fileLink.name,
            permissions = fileLink.permissions
        )
    }

    // endregion
}
