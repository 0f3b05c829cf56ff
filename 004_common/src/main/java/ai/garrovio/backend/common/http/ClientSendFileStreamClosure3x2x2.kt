/*
 * Converts upload progress into a whole percentage for progressInformer, rounding by adding half a
 * percent.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.content.ProgressListener

internal class ClientSendFileStreamClosure3x2x2(
    private val fileSizePercentFix: Long,
    private val fileSize: Long,
    private val progressInformer: suspend (Int) -> Unit,
): ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // E.g. fileSize 1000, fileSizePercentFix 5: 995 bytes sent gives 100.
        val percent = ((bytesSentTotal + fileSizePercentFix)*100)/fileSize
        progressInformer(percent.toInt())
    }
}
