/*
 * Wraps one file link as a suspend function that, given a FileLinksRepository, uploads that link
 * and returns the upload's Result.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.core.graph.dataimage.FileLinkInfo

internal class FileLinksRepositoryProviderUploadFileClosure2(
    private val fileLink: FileLinkInfo
) : suspend (FileLinksRepository) -> Result<FileLinkInfo> {

    override suspend fun invoke(repository: FileLinksRepository): Result<FileLinkInfo> {
        return repository.uploadFile(fileLink)
    }
}
