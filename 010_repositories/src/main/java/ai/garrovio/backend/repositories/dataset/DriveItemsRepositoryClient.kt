package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemMigrationInfo
import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class DriveItemsRepositoryClient(
    client: HttpClient
) : IdRepositoryClient<DriveItemId, DriveItemInfo>(
    client, typeOf<DriveItemInfo>()
),
    DriveItemsRepository {

    override fun DriveItemId.toStr(): String {
        return id.toString()
    }

    /**
     * Fetches all drive items from the "getAll" endpoint; an empty response yields an empty list.
     */
    override suspend fun getAll(): List<DriveItemInfo> = callGetList("getAll")

    // Fetches one drive item; an empty response from the server yields null.
    override suspend fun getOrNull(id: DriveItemId): DriveItemInfo? {
        return callNullableGetOrThrow("getOrNull/${id.toStr()}")
    }

    override suspend fun getRecent(): List<DriveItemInfo> =
        callGetList("getRecent")

    // getNextDataImageId calls the API, times the call, warns about slow calls,
    // and turns an empty or failed response into an error.
    override suspend fun getNextDataImageId(): DataImageId {
        val method = "GET"
        val path = "getNextDataImageId"
        val apiUri = "${this.apiUri}/$path"
        // Empty responses become failures without an error log; only thrown exceptions are logged.
        val result: Result<DataImageId> = try {
            val tv = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    DriveItemsRepositoryClientGetNextDataImageIdInlinedCallGetOrThrowClosure(this, this, path, null)
                )
            }
            if (tv.duration > 500.milliseconds) {
                logger.warn { "$method $apiUri took ${tv.duration}" }
            }
            val response = tv.value
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                val body = response.body<DataImageId?>()
                if (body == null) {
                    Result.failure(EmptyResponseException("No response from $apiUri"))
                } else {
                    Result.success(body)
                }
            }
        } catch (ex: ClientRequestException) {
            val response = ex.response
            val status = response.status.value
            val text = response.bodyAsText()
            Result.failure(BackendException(status, text, ex))
        } catch (ex: Exception) {
            logger.error(ex) { "$method $apiUri failed" }
            Result.failure(ex)
        }
        return result.getOrThrow()
    }

    // Posts the new drive item to the "create" endpoint and returns the stored item, throwing on failure.
    override suspend fun create(dto: DriveItemCreateDTO): DriveItemInfo =
        callPostOrThrow("create", dto)

    /**
     * Posts a drive item to the createItem endpoint, times the request, warns about slow calls,
     * and turns failed or empty responses into errors.
     */
    override suspend fun createItem(driveItem: DriveItemInfo): DriveItemInfo {
        val url = apiUri
        val method = "POST"
        val name = "createItem"

        val uri = "$url/$name"
        val result: DriveItemInfo? = try {
            val logger = Client.logger
            val warnThreshold = 500.milliseconds
            // Only slow calls are logged; the debug message for fast calls stays off.
            val warnOnly = true
            val timeSource = TimeSource.Monotonic
            val start = timeSource.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                DriveItemsRepositoryClientCreateItemInlinedCallPostOrThrowClosure(this, this, name, driveItem)
            )
            val duration = start.elapsedNow()

            if (duration > warnThreshold) logger.warn(DriveItemsRepositoryClientCreateItemInlinedCallPostOrThrowClosure2(duration, method, uri))
            else if (!warnOnly) logger.debug(DriveItemsRepositoryClientCreateItemInlinedCallPostOrThrowClosure3(duration, method, uri))

            if (response.contentLength() == 0L) null
            else response.body<DriveItemInfo?>()
        } catch (e: ClientRequestException) {
            throw BackendException(e.response.status.value, e.response.bodyAsText(), e)
        } catch (e: Exception) {
            Client.logger.error(e, DriveItemsRepositoryClientCreateItemInlinedCallPostOrThrowClosure4(method, uri))
            throw e
        }
        return result ?: throw EmptyResponseException("No response from $uri")
    }

    // Posts the items and returns the migration info for each created item.
    override suspend fun createItems(items: List<DriveItemInfo>): Map<DriveItemId, DriveItemMigrationInfo> =
        callPostOrThrow("createItems", items)

    // Posts the drive item; callPostOrThrow times the request, maps client errors to
    // BackendException and an empty response to EmptyResponseException.
    override suspend fun createDatasetIfNotExists(dto: DriveItemCreateDTO): DriveItemInfo {
        val path = "createDriveItemIfNotExists"

        return callPostOrThrow(path, dto)
    }

    override suspend fun sampleWarningNotified(
        id: DriveItemId,
        notifiedAboutFileSize: Boolean,
    ) {
        try {
            val path = "sampleWarningNotified/${id.id}"
            val body: Any = notifiedAboutFileSize
            val httpMethod = "PUT"
            val fullPath = "$apiUri/$path"
            try {
                val logger = Client.logger
                val tooSlow = 500.milliseconds
                // When set, fast requests are not logged at debug level
                val warnOnly = true
                val (response: HttpResponse, duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        DriveItemsRepositoryClientClosure(this, this, path, body),
                    )
                }
                if (duration > tooSlow) {
                    logger.warn(DriveItemsRepositoryClientClosure2(duration, httpMethod, fullPath))
                } else if (!warnOnly) {
                    logger.debug(DriveItemsRepositoryClientClosure3(duration, httpMethod, fullPath))
                }

                if (response.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $fullPath"))
                } else {
                    val value = response.body<Unit?>()
                    if (value == null) {
                        Result.failure<Unit>(EmptyResponseException("No response from $fullPath"))
                    } else {
                        Result.success(value)
                    }
                }
            } catch (e: ClientRequestException) {
                val response = e.response
                Result.failure<Unit>(BackendException(response.status.value, response.bodyAsText(), e))
            } catch (e: Exception) {
                Client.logger.error(e, DriveItemsRepositoryClientClosure4(httpMethod, fullPath))
                Result.failure<Unit>(e)
            }
        } catch (e: EmptyResponseException) {
            // An empty response is not treated as an error here
            Result.success(Unit)
        }
    }

    // Sends the changed drive item to the server, logs how long the call took,
    // and turns failures into backend errors.
    override suspend fun update(id: DriveItemId, updatedDriveItem: DriveItemInfo): DriveItemInfo = callPutOrThrow(
        "update",
        updatedDriveItem
    )

    // replaceDataImage sends the data image for a drive item with an HTTP PUT request
    // and returns the drive item info from the response; failures are thrown.
    override suspend fun replaceDataImage(id: DriveItemId, dataImage: DataImage): DriveItemInfo {
        val path = "replaceDataImage/${id.id}"
        return callPutOrThrow(path, dataImage)
    }

    /** Returns null when the server sends an empty response. */
    override suspend fun getByDataImageIdOrNull(dataImageId: DataImageId): DriveItemInfo? =
        callNullableGetOrThrow<DriveItemInfo>("getByDataImageIdOrNull/${dataImageId.id}")

    override suspend fun createFileDataImage(fileDataImage: FileDataImage, ownerNodeId: NodeId?): FileDataImage {
        val driveItemInfo = DriveItemInfo.create(
            dataImage = fileDataImage,
            ownerNodeId = ownerNodeId,
            createTime = Time.utcNow().format(),
        )
        return createItem(driveItemInfo).dataImage.asFileDataImage()
    }

    // Client errors become a BackendException carrying the status and response text.
    override suspend fun updateByDataImage(dataImage: DataImage): DriveItemInfo {
        return callPostOrThrow("updateByDataImage", dataImage)
    }

    override suspend fun deleteByDataImageId(dataImageId: DataImageId) {
        val m = DELETE
        val p = "deleteByDataImageId/${dataImageId.id}"
        val uri = "$apiUri/$p"
        val response = try {
            val logger = Client.logger
            val warnThreshold = 500.milliseconds
            val onlyWarnSlow = true
            // Times the request; slow calls are logged as warnings.
            val (httpResponse, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure(this, this, p, null),
                )
            }
            if (duration > warnThreshold) {
                logger.warn(DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure2(duration, m, uri))
            } else if (!onlyWarnSlow) {
                logger.debug(DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure3(duration, m, uri))
            }

            if (httpResponse.contentLength() == 0L) {
                Result.failure<Unit>(EmptyResponseException("No response from $uri"))
            } else {
                httpResponse
                    .body<Unit?>()
                    ?.let(Result.Companion::success)
                    ?: Result.failure(EmptyResponseException("No response from $uri"))
            }
        } catch (e: ClientRequestException) {
            val responseCode = e.response.status.value
            val responseText = e.response.bodyAsText()
            Result.failure(BackendException(responseCode, responseText, e))
        } catch (e: Exception) {
            Client.logger.error(e, DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure4(m, uri))
            Result.failure(e)
        }

        response.getOrThrow()
    }

    override suspend fun deleteIfNotUsed(id: DriveItemId) {
        callDeleteOrThrow("deleteIfNotUsed/${id.id}")
    }

    companion object {
        private const val DELETE = "DELETE"
    }
}
