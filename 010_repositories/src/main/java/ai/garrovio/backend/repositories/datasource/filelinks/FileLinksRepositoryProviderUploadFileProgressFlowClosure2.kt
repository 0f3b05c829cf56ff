/*
 * Captures a file link and, when invoked with a FileLinksRepository, hands back that repository's
 * upload progress flow for the link.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.tools.coroutines.OperationState

import kotlinx.coroutines.flow.Flow

/**
 * Implements the suspend function type itself, so an instance fits wherever a repository-taking
 * suspend lambda is expected.
 */
internal class FileLinksRepositoryProviderUploadFileProgressFlowClosure2(
    private val fileLink: FileLinkInfo
) : suspend (FileLinksRepository) -> Flow<OperationState<Unit>> {

    override suspend fun invoke(repository: FileLinksRepository): Flow<OperationState<Unit>> {
        return repository.uploadFileProgressFlow(fileLink)
    }
}
