/*
 * Talks to a remote file-parsing HTTP service and turns its answers into `Result` values or a
 * stream of row batches. `parseFile`, `refreshFile` and `typeInference` follow one pattern: run
 * the request on `APP_DISPATCHERS_DELAYED_RESULT_TASK`, time it, warn when it is slow, then decode
 * the body or wrap the failure. `getChunkedFlow` builds a `channelFlow` and hands the same
 * `requestJob` reference to both its producer and its `onCompletion` handler. `consumeResponse`
 * decodes the streamed bytes as UTF-8, splits the text on `CHUNK_DELIMITER` via `consumeChunk`,
 * and `sendFromBuilder` turns each record into `LoadedRows` and sends it to the channel.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.NodeId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class FileParserClient(client: HttpClient) : Client(client, typeOf<FileDataImage>()), FileParser {

    companion object {
        /**
         * The NUL character ends one JSON record in the chunked stream, so record text must never
         * contain it.
         */
        const val CHUNK_DELIMITER = '\u0000'
        private const val MAXIMUM_BATCH_SIZE = 1000
    }

    /**
     * Returns the parsed `FileContentInfo`. A `ClientRequestException` becomes a
     * `BackendException` carrying the HTTP status and response text, and any other exception is
     * logged and returned as the failure.
     */
    override suspend fun parseFile(fileLink: FileLinkInfo, fileFormat: FileFormat?, nameWithExtension: Boolean,
                                   ownerNodeId: NodeId?): Result<FileContentInfo> {
        val path = "parseFile"
        val body = FileFormatDTO(fileLink, fileFormat, nameWithExtension)
        val method = HttpMethod.Put.value
        // This local shadows the inherited `apiUri` and is the base address plus "/parseFile". It
        // is used only in log and error messages.
        val apiUri = "$apiUri/$path"
        return try {
            // only slow requests are logged while this is set
            val warnOnly = true
            // `measureTimedValue` pairs the response with the wall time of the whole `withContext`
            // call, dispatcher switch included.
            val (response, duration)
                    = measureTimedValue { withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, FileParserClientClosure(this, this, path, body)) }

            // The test is strictly greater: 501 ms warns, 500 ms does not. Because `warnOnly` is
            // true, the debug branch never runs.
            if (duration > 500.milliseconds) logger.warn(FileParserClientClosure2(duration, method, apiUri))
            else if (!warnOnly) logger.debug(FileParserClientClosure3(duration, method, apiUri))

            // `contentLength()` is null when the header is absent, so only an explicit zero length
            // stops here. A missing header goes on to body decoding.
            if (response.contentLength() == 0L) return Result.failure(EmptyResponseException("No response from $apiUri"))

            val dataflowDto: FileContentInfo
                = response.body<FileContentInfo?>() ?: return Result.failure(EmptyResponseException("No response from $apiUri"))
            Result.success(dataflowDto)
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, FileParserClientClosure4(method, apiUri))
            Result.failure(e)
        }
    }

    /**
     * Same flow as `parseFile`, but it sends the `FileDataImage` itself and expects an updated
     * `FileDataImage` back.
     */
    override suspend fun refreshFile(fileDataImage: FileDataImage): Result<FileDataImage> {
        val path = "refreshFile"
        val method = HttpMethod.Put.value
        val apiUri = "$apiUri/$path"
        return try {
            // only slow requests are logged while this is set
            val warnOnly = true
            val (response, duration)
                = measureTimedValue { withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, FileParserClientClosure5(this, this, path, fileDataImage)) }

            if (duration > 500.milliseconds) logger.warn(FileParserClientClosure6(duration, method, apiUri))
            else if (!warnOnly) logger.debug(FileParserClientClosure7(duration, method, apiUri))

            if (response.contentLength() == 0L) return Result.failure(EmptyResponseException("No response from $apiUri"))

            val dataflowDto: FileDataImage
                = response.body<FileDataImage?>() ?: return Result.failure(EmptyResponseException("No response from $apiUri"))
            Result.success(dataflowDto)
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, FileParserClientClosure8(method, apiUri))
            Result.failure(e)
        }
    }

    /**
     * Same flow again, on the "typeInference" endpoint.
     */
    override suspend fun typeInference(fileDataImage: FileDataImage): Result<FileDataImage> {
        val path = "typeInference"
        val method = HttpMethod.Put.value
        val apiUri = "$apiUri/$path"
        return try {
            // only slow requests are logged while this is set
            val warnOnly = true
            val (response, duration)
                = measureTimedValue { withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, FileParserClientClosure9(this, this, path, fileDataImage)) }

            if (duration > 500.milliseconds) logger.warn(FileParserClientClosure10(duration, method, apiUri))
            else if (!warnOnly) logger.debug(FileParserClientClosure11(duration, method, apiUri))

            if (response.contentLength() == 0L) return Result.failure(EmptyResponseException("No response from $apiUri"))

            val dataflowDto: FileDataImage
                = response.body<FileDataImage?>() ?: return Result.failure(EmptyResponseException("No response from $apiUri"))
            Result.success(dataflowDto)
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, FileParserClientClosure12(method, apiUri))
            Result.failure(e)
        }
    }

    override suspend fun getChunkedFlow(fileDataImage: FileDataImage, rowsToReadCount: Long, maximumBatchSize: Int,
                                        isDraft: Boolean, samplingSeed: Int?)
    : Flow<LoadedRows> {
        // Starts as null. The one instance is shared by the producer and the completion handler,
        // so both see the same `Job`.
        val requestJob = AtomicReference<Job?>()
        return channelFlow(
            FileParserClientGetChunkedFlowClosure2(requestJob, this, fileDataImage, rowsToReadCount, maximumBatchSize,
                isDraft, samplingSeed)
        ).onCompletion(FileParserClientGetChunkedFlowClosure3(requestJob))
    }

    internal suspend fun consumeResponse(flowCollector: ProducerScope<LoadedRows>, response: HttpResponse) {
        val lineBuilder = StringBuilder()
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        var pending = ByteArray(0)
        // Each callback gets a reused buffer and the number of valid bytes, so only the first
        // `count` bytes are copied.
        response.readBytes { bytes, count ->
            if (count > 0) {
                // Bytes of a character cut off at the end of the last read are put in front of the
                // new bytes. For example, if the first two of the three bytes of "€" end one read,
                // they are kept and rejoined with the third byte here.
                val input = ByteBuffer.wrap(pending + bytes.copyOf(count))
                // UTF-8 never yields more chars than it has bytes, so this capacity always fits
                // the output.
                val output = CharBuffer.allocate(input.remaining())
                // With `endOfInput` false, an incomplete trailing sequence stays in `input`
                // instead of being replaced.
                decoder.decode(input, output, false)
                pending = ByteArray(input.remaining()).also { input.get(it) }
                output.flip()
                val line = output.toString()
                consumeChunk(flowCollector, line, lineBuilder)
            }
        }
        // Bytes still pending when the stream ends are decoded on their own, and malformed bytes
        // become replacement characters.
        if (pending.isNotEmpty()) consumeChunk(flowCollector, String(pending, Charsets.UTF_8), lineBuilder)
        // When the stream ends with a delimiter, nothing is left to send. Otherwise the last
        // record had no closing delimiter and is sent here.
        if (lineBuilder.isEmpty()) return
        val json = lineBuilder.toString()
        sendFromBuilder(flowCollector, json)
    }

    private suspend fun consumeChunk(flowCollector: ProducerScope<LoadedRows>, textPart: String, lineBuilder: StringBuilder) {
        if (textPart.isEmpty()) return

        val lnIndex = textPart.indexOf(CHUNK_DELIMITER)
        if (lnIndex < 0) {
            lineBuilder.append(textPart)
            return
        }

        val endOfLine = textPart.take(lnIndex)
        lineBuilder.append(endOfLine)
        val json = lineBuilder.toString()
        sendFromBuilder(flowCollector, json)
        // Runs only after the send succeeds. A decode failure leaves the builder as it was and
        // propagates out of `consumeResponse`.
        lineBuilder.clear()

        // When the delimiter is the last character, `rest` is empty and the next call returns at
        // once.
        val rest = textPart.substring(lnIndex + 1)
        consumeChunk(flowCollector, rest, lineBuilder)
    }

    internal suspend fun sendFromBuilder(flowCollector: ProducerScope<LoadedRows>, json: String) {
        // Malformed record text throws here and ends the flow with that exception.
        val chunk = Json.decodeFromString(LoadedRows.serializer(), json)

        // `send` suspends while the channel buffer is full, so a slow collector slows the reading
        // of the response.
        flowCollector.send(chunk)
    }

}
