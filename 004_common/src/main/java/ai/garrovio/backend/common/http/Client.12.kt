package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration

import kotlinx.coroutines.withContext

open class Client(
    private val client: HttpClient,
    val apiUri: String
) {

    protected companion object {
        val logger = KotlinLogging.logger { }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  AUXILIARY
    ////////////////////////////////////////////////////////////////////////////

    private suspend inline fun callDeleteOrThrow(
        path: String
    ) {
        val method = "DELETE"
        val requestUri = "$apiUri/$path"
        val result: Result<Unit> = try {
            val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            val logOnlyWarn = true
            val response = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    ClientCallDeleteOrThrowInlinedCallDeleteOrThrowClosure(this, this, path, null)
                )
            }
            response.value.let {
                val duration = response.duration
                when {
                    duration > warnThreshold -> logger.warn(ClientClosure(duration, method, requestUri))
                    !logOnlyWarn -> logger.debug(ClientClosure2(duration, method, requestUri))
                }
                // An empty or missing body is reported as a failure, not thrown inside the try
                if (it.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $requestUri"))
                } else {
                    it.body<Unit?>()?.let { body -> Result.success(body) }
                        ?: Result.failure<Unit>(EmptyResponseException("No response from $requestUri"))
                }
            }
        } catch (e: ClientRequestException) {
            with(e.response) {
                Result.failure<Unit>(BackendException(status.value, bodyAsText(), e))
            }
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, requestUri))
            Result.failure<Unit>(e)
        }
        result.getOrThrow()
    }

    protected suspend fun getFile(path: String, params: String): ByteArray = client.get(
        urlString = "$apiUri/$path/$params"
    ) {
        contentType(ContentType.Any)
    }.readRawBytes()

    protected suspend fun HttpResponse.readBytes(consumer: suspend (ByteArray, Int) -> Unit) {
        val channel = body<ByteReadChannel>()

        val bufferSize = 1024 * 1024

        val buffer = ByteArray(bufferSize)
        while (true) {

            val currentRead = channel.readAvailable(buffer, 0, buffer.size)
            if (currentRead > 0) {
                consumer(buffer, currentRead)
            } else break
        }
    }
}
