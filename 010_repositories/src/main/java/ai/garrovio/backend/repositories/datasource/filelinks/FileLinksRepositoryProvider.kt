/*
 * Exposes the file-link operations (create, refresh, upload, download, local copy) as one
 * FileLinksRepository by routing each call through the AppIdRepositoryRemoteAwareProvider base.
 * The base receives the sync server sentinel plus a filesystem-backed and a client-backed
 * repository. Every override here hands its work to the base's suspendServiceCall and never
 * touches either repository directly.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.identifiers.FileLinkId
import kotlinx.coroutines.flow.Flow

/**
 * The type arguments bind the base to FileLinkId keys and FileLinkInfo items, and this class also
 * implements FileLinksRepository, so callers use it like a single repository.
 */
class FileLinksRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: (FileLinksRepositoryFS),
    remoteRepository: (FileLinksRepositoryClient)
) :
    AppIdRepositoryRemoteAwareProvider<FileLinkId, FileLinkInfo, FileLinksRepository>(
        syncServerSentinel,
        localRepository,
        remoteRepository
    ),
    FileLinksRepository {

    /**
     * Each block repeats the same operation with unchanged arguments, and running it is left to
     * the base's suspendServiceCall.
     */
    override suspend fun createOrGet(filePath: String, name: String?) =
        suspendServiceCall { createOrGet(filePath, name) }

    override suspend fun createItem(fileLink: LocalFileLinkInfo) =
        suspendServiceCall { createItem(fileLink) }

    override suspend fun createItems(items: List<SyncFileLinkInfo>) =
        suspendServiceCall { createItems(items) }

    override suspend fun refresh(fileLink: FileLinkInfo) =
        suspendServiceCall { refresh(fileLink) }

    /**
     * Unlike most operations, upload passes a dedicated closure object built from fileLink instead
     * of an inline block, and it still yields Result<FileLinkInfo>.
     */
    override suspend fun uploadFile(fileLink: FileLinkInfo): Result<FileLinkInfo> =
        suspendServiceCall(FileLinksRepositoryProviderUploadFileClosure2(fileLink))

    /**
     * The progress Flow of OperationState is also obtained through suspendServiceCall, so its
     * source is whatever that call runs the closure against.
     */
    override suspend fun uploadFileProgressFlow(fileLink: FileLinkInfo): Flow<OperationState<Unit>> =
        suspendServiceCall(FileLinksRepositoryProviderUploadFileProgressFlowClosure2(fileLink))

    override suspend fun downloadFile(fileLink: FileLinkInfo) =
        suspendServiceCall { downloadFile(fileLink) }

    override suspend fun makeLocalFileLink(fileLink: FileLinkInfo) =
        suspendServiceCall { makeLocalFileLink(fileLink) }
}
