package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.sink
import ai.garrovio.backend.common.tools.files.size
import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.dataSources.s3.S3PresignedRequest
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.GarrovioFileTimeouts
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.identifiers.FileLinkId
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import kotlinx.io.Source
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

// Repository client for file links, with a local cache directory and an in-memory cache.
class FileLinksRepositoryClient(
    dbDataPath: Path,
    client: HttpClient,
) :
    IdRepositoryClient<FileLinkId, FileLinkInfo>(
        client = client,
        itemType = typeOf<FileLinkInfo>()
    ), FileLinksRepository {
    private val cloudFilesClient = CloudFilesClient()
    private val repositoryPath: Path = Path(dbDataPath, "fileLinks", "cache")

    /**
     * This runs after repositoryPath is set, because initializers and init blocks run in
     * declaration order.
     */
    init {
        repositoryPath.createDirectories()
    }


    /**
     * Holds at most 30 links, each dropped after FILE_LINKS_CACHE_TIMEOUT from when it was
     * written.
     */
    private val fileLinksCache =
        Cache.Builder<FileLinkId, FileLinkInfo>()
            .maximumCacheSize(30)
            .expireAfterWrite(GarrovioFileTimeouts.FILE_LINKS_CACHE_TIMEOUT)
            .build()

    /**
     * The id text is used as a URL path segment, as in "getOrNull/<id>".
     */
    override fun FileLinkId.toStr(): String {
        return this.id.toString()
    }

    // GET <apiUri>/getAll; an empty response gives an empty list.
    override suspend fun getAll(): List<FileLinkInfo> = callGetList("getAll")

    // Reads a file link from the cache, or else fetches it from the server and caches it;
    // an empty server response yields null.
    override suspend fun getOrNull(id: FileLinkId): FileLinkInfo? {
        fileLinksCache.get(id)?.let { return it }
        // Only non-null results are cached, so an unknown id is asked of the server again on every
        // call.
        return callNullableGetOrThrow<FileLinkInfo>("getOrNull/" + id.toStr())?.also { fileLinksCache.put(id, it) }
    }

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
        val syncFileLinkInfo = callPostOrThrow<FileLinkCreateDTO, SyncFileLinkInfo>(path = "create", body = fileLinkDTO)
        // The returned link points at the caller's filePath, not at the cache directory.
        return syncFileLinkInfo.getLocalFileLinkInfo(filePath)
    }

    // The sync server's file link, for the file at filePath on this server.
    private fun SyncFileLinkInfo.getLocalFileLinkInfo(filePath: String): LocalFileLinkInfo =
        LocalFileLinkInfo(id, filePath, refreshKey, fileSize, name, permissions)

    // Posts a local file link to the backend, logs how long the call took and
    // returns the created id, throwing if the call failed.
    override suspend fun createItem(fileLink: LocalFileLinkInfo): FileLinkId {
        val path = "createItem"
        val method = "POST"
        val apiUri = "${this.apiUri}/${path}"
        val result: Result<FileLinkId> = try {
            val (httpResponse, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure(this, this, path, fileLink)
                )
            }
            // Fast calls are only logged when not restricted to slow ones
            val logOnlySlowCalls = true
            // Calls slower than 500 ms are logged as warnings.
            if (duration > 500.milliseconds) {
                Client.logger.warn(
                    FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure2(duration, method, apiUri)
                )
            } else if (!logOnlySlowCalls) {
                Client.logger.debug(
                    FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure3(duration, method, apiUri)
                )
            }
            // A zero Content-Length and a null body both become EmptyResponseException, so callers
            // never get a missing id.
            if (httpResponse.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                httpResponse.body<FileLinkId?>()?.let(Result.Companion::success)
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (exception: ClientRequestException) {
            // Client errors keep the status code and response text in BackendException; every
            // other exception is logged and rethrown unchanged by getOrThrow.
            val statusCode = exception.response.status.value
            val body = exception.response.bodyAsText()
            Result.failure(BackendException(statusCode, body, exception))
        } catch (exception: Exception) {
            Client.logger.error(
                exception,
                FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure4(method, apiUri)
            )
            Result.failure(exception)
        }
        return result.getOrThrow()
    }

    // Posts the items to "<apiUri>/createItems" and returns the server's id mapping;
    // client errors become BackendException, an empty body EmptyResponseException.
    override suspend fun createItems(items: List<SyncFileLinkInfo>): Map<FileLinkId, FileLinkId> =
        callPostOrThrow("createItems", items)

    /**
     * Returns the same link unchanged.
     */
    override suspend fun refresh(fileLink: FileLinkInfo): FileLinkInfo =
        fileLink

    /**
     * Returns a presigned S3 request to read the file.
     */
    // Timed GET call; a client error, an empty response or any other failure is thrown.
    private suspend fun getReadS3FileLink(fileLinkId: FileLinkId): S3PresignedRequest =
        callGetOrThrow("getReadS3FileLink", fileLinkId)

    // Fetches the presigned S3 request for writing the given file link; throws if the call fails
    // or the response is empty.
    private suspend fun getWriteS3FileLink(fileLinkId: FileLinkId): S3PresignedRequest =
        callGetOrThrow("getWriteS3FileLink", fileLinkId)

    override suspend fun downloadFile(fileLink: FileLinkInfo): Source {
        Client.logger.info { "Downloading FileLink(${fileLink.id})" }
        // The link's filePath is resolved under the cache directory.
        val filePath = Path(repositoryPath, fileLink.filePath)
        return if (filePath.exists()) {
            Client.logger.info { "File FileLink(id=${fileLink.id}) is present on disk" }
            filePath.source()
        } else {
            Client.logger.info { "File FileLink(id=${fileLink.id}) not present on disk, try to download" }
            // The downloaded stream is not written to disk, so each call downloads again until
            // makeLocalFileLink stores the file.
            download(fileLink)
        }
    }

    override suspend fun makeLocalFileLink(fileLink: FileLinkInfo): LocalFileLinkInfo {
        // Local links are returned as they are; nothing is downloaded.
        if (fileLink is LocalFileLinkInfo) {
            return fileLink
        }

        val localDir = Path(repositoryPath, fileLink.filePath)
        // A file already at the cache path counts as downloaded; its size is not checked against
        // fileSize.
        if (!localDir.exists()) {
            // Fetch the file and store it under the repository path
            withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                try {
                    // If the download or copy fails, the partial file is deleted and the error
                    // rethrown, so a later exists() check does not take a truncated file for a
                    // cached one.
                    localDir.sink().use { sink -> download(fileLink).transferTo(sink) }
                } catch (e: Throwable) {
                    SystemFileSystem.delete(localDir, mustExist = false)
                    throw e
                }
            }
        }
        // Unlike the input, this link's filePath is the cache path.
        return LocalFileLinkInfo(
            id = fileLink.id,
            filePath = localDir.toString(),
            refreshKey = fileLink.refreshKey,
            fileSize = fileLink.fileSize,
            name = fileLink.name,
            permissions = fileLink.permissions
        )
    }

    private suspend fun download(fileLink: FileLinkInfo): Source {
        return cloudFilesClient.getS3File(
            presignedRequest = getReadS3FileLink(fileLink.id),
            fileName = fileLink.name
        )
    }

    /**
     * On success, returns the link as a SyncFileLinkInfo; failures pass through.
     */
    override suspend fun uploadFile(fileLink: FileLinkInfo) = sendS3FileStream(fileLink)
        .fold(
            onSuccess = {
                Result.success(fileLink.asSyncFileLinkInfo)
            },
            onFailure = {
                Result.failure(it)
            }
        )

    override suspend fun uploadFileProgressFlow(fileLink: FileLinkInfo): Flow<OperationState<Unit>>
    = channelFlow {
        val result = sendS3FileStream(fileLink, this)

        // Sent once, after the upload ends; an exception with no message gives an error state with
        // empty text.
        send(
            if(result.exceptionOrNull() == null) OperationState.finish(Unit)
            else OperationState.error(result.exceptionOrNull()?.message ?: "")
        )
    }

    private suspend fun sendS3FileStream(fileLink: FileLinkInfo, progressFlow: ProducerScope<OperationState<Unit>>? = null): kotlin.Result<Unit> {
        // Unlike downloads, uploads read fileLink.filePath as given, not under the cache
        // directory.
        val path = Path(fileLink.filePath)

        // Arguments run in the order written, so a failing getWriteS3FileLink call throws before
        // the local file is sized or opened.
        return cloudFilesClient.sendS3FileStream(
            presignedRequest = getWriteS3FileLink(fileLink.id),
            fileName = fileLink.name,
            fileSize = path.size,
            source = path.source(),
            progressFlow = progressFlow
        )
    }
}
