package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.tools.files.getSize
import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.io.Source
import kotlinx.io.files.Path

class FileLinksRepositoryClient : IdRepositoryClient<FileLinkId, FileLinkInfo>(),
    FileLinksRepository {

    private val cloudFilesClient = CloudFilesClient()

    private suspend fun download(fileLink: FileLinkInfo): Source {
        return cloudFilesClient.getS3File(
            keyPath = getReadS3FileLink(fileLink.id),
            fileName = fileLink.name
        )
    }

    override suspend fun uploadFile(fileLink: FileLinkInfo) = sendS3FileStream(fileLink)
        .fold(
            onSuccess = {
                Result.success(getAsSyncFileLinkInfo(fileLink))
            },
            onFailure = {
                Result.failure(it)
            }
        )

    override suspend fun uploadFileProgressFlow(fileLink: FileLinkInfo): Flow<OperationState<Unit>>
    = channelFlow {
        val result = sendS3FileStream(fileLink, this)

        send(
            if(result.exceptionOrNull() == null) OperationState.finish(Unit)
            else OperationState.error(result.exceptionOrNull()?.message ?: "")
        )
    }

    private suspend fun sendS3FileStream(fileLink: FileLinkInfo, progressFlow: ProducerScope<OperationState<Unit>>? = null): kotlin.Result<Unit> {
        val path = Path(fileLink.filePath)

        return cloudFilesClient.sendS3FileStream(
            putUrl = getWriteS3FileLink(fileLink.id),
            fileSystemObjectName = fileLink.name,
            fileSystemObjectSize = path.getSize(),
            source = path.source(),
            progressFlow = progressFlow
        )
    }

    override fun FileLinkId.toStr(): String {
        return this.id.toString()
    }

}
