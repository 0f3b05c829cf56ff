package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.reflect.KType
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

open class Client(
    val client: HttpClient,
    itemType: KType,
    apiPrefix: String = "/api/v1",
) {

    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
        private const val MAXIMUM_BUFFER_SIZE = 1 * 1024 * 1024
        private val SEND_FILE_REQUEST_TIMEOUT = 5.minutes

    }

    val apiUri: String = "${apiPrefix}/${getUri(getApiPath(itemType))}"

    protected suspend inline fun <reified T> call(
        method: String,
        apiUri: String,
        noinline callMethod: suspend HttpClient.() -> HttpResponse,
    ): Result<T> {
        try {
            // Calls slower than this threshold are logged as warnings; faster ones are not logged.
            val slowCallDuration = 500.milliseconds
            val logOnlyWarn = true
            val (response, duration) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, ClientCallResponseClosure2x1(callMethod, this))
            }
            when {
                duration > slowCallDuration -> logger.warn(ClientClosure(duration, method, apiUri))
                logOnlyWarn        -> Unit
                else            -> logger.debug(ClientClosure2(duration, method, apiUri))
            }
            return if (null != response.contentLength() && response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response
                    .body<T?>()
                    ?.let {
                        Result.success(it)
                    }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (cause: ClientRequestException) {
            return Result.failure(BackendException(cause.response.status.value, cause.response.bodyAsText(), cause))
        } catch (cause: Exception) {
            logger.error(cause, ClientCallClosure2(method, apiUri))
            return Result.failure(cause)
        }
    }

    protected suspend inline fun <reified B, reified T> callGet(path: String, body: B): Result<T> =
        call("GET", "$apiUri/$path") {
            get("$apiUri/$path") {
                setBody(body)
            }
        }

    protected suspend inline fun <reified B, reified T> callGetOrThrow(path: String, body: B): T =
        callGet<B, T>(path, body).getOrThrow()
}
