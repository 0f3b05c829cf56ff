package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.api.utils.UpdateProgressState
import io.ktor.client.content.ProgressListener

/**
 * Listener for file upload or download progress.
 * Passes the transferred byte count and the file size to [updateProgressState].
 *
 * @param updateProgressState receiver of the progress updates.
 * @param fileSize size of file to transfer.
 */
internal class CloudFilesClientSendS3FileStreamResponseClosure3x1x2(
    private val updateProgressState: UpdateProgressState,
    private val fileSize: Long,
) : ProgressListener {
    // bytesSentTotal = bytes sent/received; the known file size is reported instead of contentLength.
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        updateProgressState.updateProgress(bytesSentTotal, fileSize)
    }
}
