/*
 * Streams a file as a request body of known length, one chunk at a time, so the whole file never
 * sits in memory. The onUpload listener hears the bytes sent as the channel is written.
 */
package ai.garrovio.api.utils

import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.io.Source

/** Makes the body of this request the [fileSize] bytes of [source], streamed, reporting the upload to [listener]. */
fun HttpRequestBuilder.uploadFileByPath(source: Source, fileSize: Long, listener: ProgressListener) {
    onUpload(listener)
    setBody(object : OutgoingContent.WriteChannelContent() {
        // This is sent as Content-Length, so it must equal the number of bytes the source yields.
        override val contentLength: Long = fileSize
        override val contentType: ContentType = ContentType.Application.OctetStream

        override suspend fun writeTo(channel: ByteWriteChannel) {
            // use closes the source when the copy ends or fails.
            source.use {
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = it.readAtMostTo(buffer)
                    if (read == -1) break
                    channel.writeFully(buffer, 0, read)
                }
            }
        }
    })
}

private const val BUFFER_SIZE = 64 * 1024
