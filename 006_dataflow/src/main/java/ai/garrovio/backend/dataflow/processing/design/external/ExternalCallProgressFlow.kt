/*
 * Wraps a flow of row-received events and maps each event, in order, to one batch task progress
 * state emitted to the collector. An error outranks any status, and missing counts fall back to
 * zero or to the done count.
 */
package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.types.api.exceptions.AppErrorDetails
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.api.flows.BatchTaskProgressStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExternalCallProgressFlow(
    private val flow: Flow<RowReceivedEvent>,
) : Flow<BatchTaskProgressState> {

    override suspend fun collect(collector: FlowCollector<BatchTaskProgressState>) {
        flow.collect { event ->
            val (total, pendingIndex, done, error, status) = event
            when {
                // Any event carrying an error becomes an error state, whatever its status, and
                // keeps the reported status and indexes.
                error != null -> BatchTaskProgressState.error(
                    AppErrorDetails.create(error),
                    pendingIndex ?: 0,
                    total ?: 0,
                    status
                )

                // A start state always reports zero done, ignoring the event's done value.
                status == BatchTaskProgressStatus.STARTED -> BatchTaskProgressState.start(
                    0,
                    pendingIndex ?: 0,
                    total ?: 0
                )

                status == BatchTaskProgressStatus.FINISHED -> {
                    val done = done ?: 0
                    // A missing total becomes the done count, so done 7 gives finish(7, 7).
                    BatchTaskProgressState.finish(done, total ?: done)
                }

                else -> {
                    val done = done ?: 0
                    val total = total ?: done
                    // Other statuses also finish once done reaches total. Done 5 and total 5 gives
                    // finish(5, 5). Done 3, total 10 and no pending index gives progress(3, 4,
                    // 10).
                    if (total <= done) BatchTaskProgressState.finish(done, total)
                    else BatchTaskProgressState.progress(done, pendingIndex ?: (done + 1), total)
                }
            }.also { state -> collector.emit(state) }
        }
    }

}
