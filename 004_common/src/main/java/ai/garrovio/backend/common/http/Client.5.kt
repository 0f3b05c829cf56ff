package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext

open class Client {

    protected companion object {

        const val WARN_THRESHOLD_MS = 500

        const val LOG_ONLY_WARNINGS = true

        val logger: KLogger = KotlinLogging.logger {}
    }

    protected suspend inline fun <reified T> callGetList(path: String): List<T> {
        val method = "GET"
        val apiUri = "${this.apiUri}/$path"
        // Empty bodies are reported as EmptyResponseException failures, not thrown
        val result: Result<List<T>> = try {
            val start = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ClientCallGetListInlinedCallGetListClosure(this, this, path, null)
            )
            val duration = start.elapsedNow()
            if (duration > WARN_THRESHOLD_MS.milliseconds) {
                logger.warn(ClientClosure(duration, method, apiUri))
            } else if (!LOG_ONLY_WARNINGS) {
                logger.debug(ClientClosure2(duration, method, apiUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response.body<List<T>?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, apiUri))
            Result.failure(e)
        }
        return try {
            result.getOrThrow()
        } catch (e: EmptyResponseException) {
            emptyList()
        }
    }

    protected suspend inline fun <reified B, reified T> callPost(
        path: String,
        body: B
    ): Result<T> {
        val method = "POST"
        val apiUri = "${this.apiUri}/$path"
        return try {
            val start = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ClientClosure8(this, this, path, body)
            )
            val duration = start.elapsedNow()
            if (duration > WARN_THRESHOLD_MS.milliseconds) {
                logger.warn(ClientClosure(duration, method, apiUri))
            } else if (!LOG_ONLY_WARNINGS) {
                logger.debug(ClientClosure2(duration, method, apiUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response.body<T?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, apiUri))
            Result.failure(e)
        }
    }

    protected suspend inline fun <reified B> callPostWithoutResponse(
        path: String,
        body: B
    ): Result<Unit> {
        val method = "POST"
        val apiUri = "${this.apiUri}/$path"
        val result: Result<Unit> = try {
            val start = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ClientClosure10(this, this, path, body)
            )
            val duration = start.elapsedNow()
            if (duration > WARN_THRESHOLD_MS.milliseconds) {
                logger.warn(ClientClosure(duration, method, apiUri))
            } else if (!LOG_ONLY_WARNINGS) {
                logger.debug(ClientClosure2(duration, method, apiUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response.body<Unit?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, apiUri))
            Result.failure(e)
        }
        // No response body is expected here, so an empty one counts as success
        return if (result.exceptionOrNull() is EmptyResponseException) Result.success(Unit) else result
    }

}
