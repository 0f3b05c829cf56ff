package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

open class Client {

    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    // Sends a DELETE to the API path; slow requests are logged, HTTP client errors become BackendException.
    protected suspend inline fun callDelete(path: String): Result<Unit> {
        val method = "DELETE"
        val requestUri = "$apiUri/$path"
        return try {
            val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            val logOnlyWarn = true
            val (returnValue, duration) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, ClientClosure4(this, this, path, null))
            }
            if (duration > warnThreshold) {
                logger.warn(ClientClosure(duration, method, requestUri))
            } else if (!logOnlyWarn) {
                logger.debug(ClientClosure2(duration, method, requestUri))
            }
            val response = returnValue
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $requestUri"))
            } else {
                val body = response.body<Unit?>()
                if (body == null) {
                    Result.failure(EmptyResponseException("No response from $requestUri"))
                } else {
                    Result.success(body)
                }
            }
        } catch (e: ClientRequestException) {
            val response = e.response
            Result.failure(BackendException(response.status.value, response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, requestUri))
            Result.failure(e)
        }
    }

}
