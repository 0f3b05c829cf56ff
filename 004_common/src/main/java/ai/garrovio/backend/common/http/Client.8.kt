package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

open class Client {

    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    // An empty response yields null instead of an exception
    protected suspend inline fun <B, reified T> callPutOrNull(path: String, body: B): T? =
        try {
            callPutOrThrow<B, T>(path, body)
        } catch (_: EmptyResponseException) {
            null
        }

    //TODO maybe add configureReques: HttpRequestBuilder.() -> Unit = {}
    protected suspend inline fun <reified T> callPutOrNull(path: String): T? =
        try {
            callPutOrThrow<Any?, T>(path, null)
        } catch (_: EmptyResponseException) {
            null
        }

    //TODO maybe add configureReques: HttpRequestBuilder.() -> Unit = {}
    protected suspend fun <B> callDelete(path: String, body: B): Result<Unit> {
        val method = "DELETE"
        val apiUri = "$apiUri/$path"
        return try {
            val (response, duration) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                    deleteRequest(path, body)
                }
            }
            // Only slow calls are logged
            when {
                duration > 500.milliseconds -> logger.warn { "$method $apiUri took $duration" }
            }
            return if (response.contentLength() != 0L) {
                response.body<Unit?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e) { "$method $apiUri failed" }
            Result.failure(e)
        }
    }

}
