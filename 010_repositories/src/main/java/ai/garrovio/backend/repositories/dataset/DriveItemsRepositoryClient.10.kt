package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.DriveItemId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.Result
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class DriveItemsRepositoryClient : IdRepositoryClient<DriveItemId>(), DriveItemsRepository {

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
}
