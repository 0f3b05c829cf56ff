/*
 * Moves file bytes to and from S3 through presigned requests on one lazily built HTTP/2 Ktor
 * client. A download collects the whole body in an in-memory buffer through writeFileToSink and
 * logs its progress. An upload streams a Source with a PUT, reports progress through
 * UpdateProgressState and turns a non-2xx status into a failed Result. Both copy the presigned
 * headers onto the request.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.api.utils.UpdateProgressState
import ai.garrovio.api.utils.uploadFileByPath
import ai.garrovio.api.writeFileToSink
import ai.garrovio.dataSources.s3.S3PresignedRequest
import ai.garrovio.tools.coroutines.OperationState
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.put
import io.ktor.http.isSuccess
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.io.Buffer
import kotlinx.io.Source
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

class CloudFilesClient {

    /**
     * Built on first use and shared by both transfers; the request timeout is 6 * 60 * 1000 =
     * 360000 ms, six minutes.
     */
    private val awsClient: HttpClient by lazy {
        HttpClient(Java) {
            expectSuccess = true
            engine {
                pipelining = true
                protocolVersion = java.net.http.HttpClient.Version.HTTP_2
            }
            install(HttpTimeout) {
                requestTimeoutMillis = 6 * 60 * 1000L
            }
        }
    }

    suspend fun getS3File(
        presignedRequest: S3PresignedRequest,
        fileName: String
    ): Source {
        logger.info { "Await file from S3: $fileName" }
        // The whole download builds up in this Buffer and is returned only after the transfer
        // ends, so a large file sits fully in memory.
        val sink = Buffer()
        val progressState = UpdateProgressState { progress, current, total ->
            logger.info { "Receive file progress: $progress% ($current/$total)" }
        }
        // When the total length is unknown, -1 is passed to the progress state as the total.
        awsClient.writeFileToSink(
            presignedRequest.url,
            sink,
            {
                // Each presigned header name is appended with all of its values.
                presignedRequest.headers.forEach { (key, values) ->
                    appendAll(key, values)
                }
            },
            { current, total ->
                progressState.updateProgress(current, total ?: -1L)
            }
        )
        return sink
    }

    /**
     * Sending file from source using presigned url using streaming.
     *
     * NOTE: presignedRequest.method need to be PUT
     */
    suspend fun sendS3FileStream(
        presignedRequest: S3PresignedRequest,
        fileName: String,
        fileSize: Long,
        source: Source,
        progressFlow: ProducerScope<OperationState<Unit>>? = null
    ): Result<Unit> = measureTimedValue {
        // The whole upload is timed, and a run over 100 ms logs a warning with its duration.
        logger.info { "Sending file stream: $fileName" }
        val progressState = UpdateProgressState(CloudFilesClientSendS3FileStreamUpdateProgressStateClosure3x1(progressFlow))
        awsClient.put(presignedRequest.url) {
            // With this off, a failing status comes back as a response checked below instead of
            // throwing, while transport errors still throw out of this method.
            expectSuccess = false
            presignedRequest.headers.forEach { (key, values) ->
                headers.appendAll(key, values)
            }
            // The source is streamed with the declared fileSize, which the progress callback also
            // receives.
            uploadFileByPath(
                source,
                fileSize,
                CloudFilesClientSendS3FileStreamResponseClosure3x1x2(progressState, fileSize)
            )
        }.let { response ->
            if (response.status.isSuccess()) Result.success(Unit) else {
                logger.error {
                    "PresignedRequest $presignedRequest for S3 upload failed: " +
                        "${response.status.value}: ${response.status.description}"
                }
                // The failure message holds the status code and description, e.g. "403:
                // Forbidden".
                Result.failure(RuntimeException("${response.status.value}: ${response.status.description}"))
            }
        }
    }.also { (_, duration) ->
        if (duration > 100.milliseconds) logger.warn { "SendFileStream $fileName took: $duration" }
    }.value

    internal companion object {
        val logger = KotlinLogging.logger { }
    }
}
