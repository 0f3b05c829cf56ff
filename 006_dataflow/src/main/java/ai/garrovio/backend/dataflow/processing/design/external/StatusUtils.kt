package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.flows.BatchTaskProgressStatus
import kotlinx.coroutines.flow.FlowCollector

/** The progress events a design run's external calls flow sends besides the rows' results. */
object StatusUtils {
    /** Ends the flow with [status] and the [error] that caused it. */
    suspend fun sendStatus(status: BatchTaskProgressStatus, flow: FlowCollector<RowReceivedEvent>, error: CommonAppException) {
        flow.emit(RowReceivedEvent(error = error, progressStatus = status))
    }

    suspend fun sendFinishStatus(flow: FlowCollector<RowReceivedEvent>) {
        flow.emit(RowReceivedEvent(progressStatus = BatchTaskProgressStatus.FINISHED))
    }

    /** Tells that the calls for the rows of [data] start. */
    suspend fun initialCallEvent(flow: FlowCollector<RowReceivedEvent>, data: DataForExternalCalls) {
        flow.emit(
            RowReceivedEvent(
                triggeringRowsNumber = data.allRowsCount,
                currentRowIndex = data.firstRowIndex(),
                successfulResultsCount = 0,
                progressStatus = BatchTaskProgressStatus.STARTED,
            )
        )
    }
}
