package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

class DriveItemsRepositoryClient : DriveItemsRepository, IdRepositoryClient() {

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

}
