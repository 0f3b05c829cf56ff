package ai.garrovio.external.calls

import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.flows.BatchTaskProgressStatus

/**
 * The progress of a node's external calls: of [triggeringRowsNumber] rows, the row [currentRowIndex] is
 * under way and [successfulResultsCount] have a result; [row] is the result just received. A run that
 * failed carries its [error].
 */
data class RowReceivedEvent(
    val triggeringRowsNumber: Int? = null,
    val currentRowIndex: Int? = null,
    val successfulResultsCount: Int? = null,
    val error: CommonAppException? = null,
    val progressStatus: BatchTaskProgressStatus? = null,
    val row: RowProcessingResult? = null,
)
