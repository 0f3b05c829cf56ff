package ai.garrovio.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.headers
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HeadersBuilder
import io.ktor.utils.io.readAvailable
import kotlinx.io.Sink

/**
 * Downloads the file at [url] into [sink], streamed, with the request [headers];
 * [onProgress] gets the bytes received and the size, when known.
 */
suspend fun HttpClient.writeFileToSink(
    url: String,
    sink: Sink,
    headers: HeadersBuilder.() -> Unit,
    onProgress: suspend (current: Long, total: Long?) -> Unit,
) {
    prepareGet(url) {
        headers(headers)
        onDownload { bytesReceived, contentLength -> onProgress(bytesReceived, contentLength) }
    }.execute { response ->
        val channel = response.bodyAsChannel()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read == -1) break
            sink.write(buffer, 0, read)
        }
    }
    sink.flush()
}
