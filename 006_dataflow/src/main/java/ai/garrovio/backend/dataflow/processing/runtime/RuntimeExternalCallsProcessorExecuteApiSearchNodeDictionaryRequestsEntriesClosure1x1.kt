/*
 * Holds a suspend callback that turns each row result into a progress update on the processor's
 * jobRunStatesManager. The update is keyed by the node declaration's name and its enrichment
 * provider id.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.types.api.flows.BatchTaskProgressState

// Reports the search progress of an API search node for each processed row result.
internal class RuntimeExternalCallsProcessorExecuteApiSearchNodeDictionaryRequestsEntriesClosure1x1(
    private val node: DeclaredAPISearchNode,
    private val processor: RuntimeExternalCallsProcessor,
    private val maxRowsPerSearch: Int
) : suspend (RowProcessingResult) -> Unit {
    override suspend fun invoke(result: RowProcessingResult) {
        val apiSearch = node.declaration
        val rowNumber = result.totalElements
        // totalElements is reported as done, and one more as the total, with maxRowsPerSearch as
        // the third argument; for example, 5 elements gives progress(5, 6, maxRowsPerSearch).
        processor.jobRunStatesManager.setJobRunExternalStateProgress(BatchTaskProgressState.progress(rowNumber, rowNumber + 1, maxRowsPerSearch), apiSearch.name, apiSearch.enrichmentProvider.id)
    }
}
