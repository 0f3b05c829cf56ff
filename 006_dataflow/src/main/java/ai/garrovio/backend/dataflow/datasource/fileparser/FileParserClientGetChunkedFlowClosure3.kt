/*
 * Takes the collector and an optional completion cause but ignores both, so only the Job stored in
 * the reference decides whether anything is cancelled.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.dataSources.LoadedRows
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

// Cancels the request job, if still active, once the flow completes.
internal class FileParserClientGetChunkedFlowClosure3 internal constructor(
  private val requestJob: AtomicReference<Job?>,
) : suspend (FlowCollector<LoadedRows>, Throwable?) -> Unit {
  override suspend fun invoke(collector: FlowCollector<LoadedRows>, cause: Throwable?) {
    // A null reference means there is nothing to cancel.
    requestJob.get()?.let {
      // Jobs that have already completed or been cancelled are skipped.
      if (it.isActive) {
        it.cancel(
          CancellationException("getChunkedFlow job is finished")
        )
      }
    }
  }
}
