/*
 * Adapts a flow of row processing results into a flow of dictionary entry lists by wrapping each
 * downstream collector before the source is collected.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.graph.flow.DictionaryEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DictionaryEntriesFlow(private val source: Flow<RowProcessingResult>) :
    Flow<List<DictionaryEntry>> {

    override suspend fun collect(collector: FlowCollector<List<DictionaryEntry>>) {
        // Each collect call starts a new collection of the source, so the source runs once per
        // collector.
        source.collect(DictionaryEntriesFlowCollector(collector))
    }
}
