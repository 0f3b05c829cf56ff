package ai.garrovio.backend.common.http

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.InternalAPI
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

open class Client(
    private val client: HttpClient,
    private val apiUri: String,
) {
    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
        private val SEND_FILE_REQUEST_TIMEOUT = 15.minutes
    }

    // Streams a file upload, reporting progress and logging how long the request took.
    @OptIn(InternalAPI::class)
    protected suspend fun sendFileStream(
        name: String,
        byteReadChannel: ByteReadChannel,
        fileSha256: String,
        fileSize: Long,
        progressInformer: suspend (Int) -> Unit,
    ) {
        val fileSizePercentFix = fileSize / 200
        val warnThreshold = 100.milliseconds
        val healthCheckSuccessDebugLog = false

        val markNow = TimeSource.Monotonic.markNow()
        logger.info { "sending file stream: $apiUri/$name" }

        val urlString = "$apiUri/$name"

        val httpRequestBuilder = HttpRequestBuilder().apply {
            this.method = HttpMethod.Post
            this.url(urlString)
            this.attributes.put(fileSizeAttribute, fileSize)
            this.attributes.put(fileSha256Attribute, fileSha256)
            this.timeout {
                requestTimeoutMillis = SEND_FILE_REQUEST_TIMEOUT.inWholeMilliseconds
            }
            setBody(byteReadChannel)
            this.onUpload(
                listener = ClientSendFileStreamClosure3x2x2(
                    fileSizePercentFix,
                    fileSize,
                    progressInformer
                )
            )
        }
        val statement = HttpStatement(httpRequestBuilder, client)
        statement.execute().body<Unit>()

        val duration = markNow.elapsedNow()
        if (duration > warnThreshold) {
            logger.warn(ClientClosure15(duration, this, name))
        } else if (healthCheckSuccessDebugLog) {
            logger.debug(ClientClosure16(duration, this, name))
        }
    }

}
