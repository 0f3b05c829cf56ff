package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentLength
import io.ktor.http.contentType
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue

open class Client() {

    protected companion object {

        val logger: KLogger = KotlinLogging.logger { }
    }

    // Sends a DELETE request, logs slow round trips and errors, and throws on any failure.
    protected suspend inline fun <reified B : Any> callDeleteOrThrow(
        path: String,
        body: B
    ) {
        val method = "DELETE"
        val apiUri = "${getApiUri()}/$path"
        val warnThreshold = 500.milliseconds
        val logOnlyWarn = true

        val result: Result<Unit> = try {
            val response = TimeSource.Monotonic.measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                    httpClient.delete("${getApiUri()}/$path") {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                }
            }.also { (_, duration) ->
                if (duration > warnThreshold) {
                    logger.warn { "Round trip request in: ${duration.toString(DurationUnit.MILLISECONDS, 2)} for $method $apiUri" }
                } else if (!logOnlyWarn) {
                    logger.debug { "Round trip request in: ${duration.toString(DurationUnit.MILLISECONDS, 2)} for $method $apiUri" }
                }
            }.value

            // A response that declares an empty body counts as no response at all
            if (response.contentLength() != 0L) {
                response.body<Unit?>()
                    ?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e) { "Error on $method $apiUri" }
            Result.failure(e)
        }

        result.getOrThrow()
    }
}
