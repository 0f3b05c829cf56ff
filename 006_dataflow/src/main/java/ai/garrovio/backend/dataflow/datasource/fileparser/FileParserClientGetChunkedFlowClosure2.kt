/*
 * Starts a chunked-flow request for a file data image as a suspend block over a ProducerScope of
 * LoadedRows. It launches a coroutine in the caller's context and stores that coroutine's Job in
 * the shared requestJob reference. The coroutine then hands the HTTP response, together with the
 * producer scope, to consumeResponse.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.dataSources.LoadedRows
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal class FileParserClientGetChunkedFlowClosure2 internal constructor(
  private val requestJob: AtomicReference<Job?>,
  private val fileParserClient: FileParserClient,
  private val fileDataImage: FileDataImage,
  private val rowsToReadCount: Long,
  private val maximumBatchSize: Int,
  private val isDraft: Boolean,
  private val samplingSeed: Int?,
) : suspend (ProducerScope<LoadedRows>) -> Unit {
  override suspend fun invoke(scope: ProducerScope<LoadedRows>) {
    // Requests the chunked flow in the current context and hands the response to consumeResponse.
    requestJob.set(
      CoroutineScope(currentCoroutineContext()).launch {
        // CoroutineScope(currentCoroutineContext()) keeps the caller's Job, so the launched
        // request runs as a child of the producer coroutine and is cancelled along with it.
        val response = fileParserClient.client.get(fileParserClient.apiUri + "/getChunkedFlow") {
          // The batch size sent is capped at 1000: a maximumBatchSize of 5000 becomes 1000, while
          // 200 stays 200.
          setBody(
            ChunkedFlowDTO(
              fileDataImage,
              rowsToReadCount,
              min(maximumBatchSize, 1000),
              isDraft,
              samplingSeed,
            )
          )
        }
        fileParserClient.consumeResponse(scope, response)
      }
    )
    requestJob.set(null)
  }
}
