package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.channels.ProducerScope

/**
 * Logs the transfer progress and sends it to [progressFlow], if any.
 *
 * @param progressFlow coroutine channel flow with progress of current operation.
 */
internal class CloudFilesClientSendS3FileStreamUpdateProgressStateClosure3x1(
    private val progressFlow: ProducerScope<OperationState<Unit>>?,
) : suspend (Int, Long, Long) -> Unit {
    override suspend fun invoke(progress: Int, current: Long, total: Long) {
        CloudFilesClient.logger.info { "Send file progress: $progress% ($current/$total)" }
        progressFlow?.send(OperationState.progress(progress))
    }
}
