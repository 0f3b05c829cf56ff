/*
 * Forwards each row result's dictionaryEntries as one downstream emission, so N results give N
 * lists, empty lists included.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.graph.flow.DictionaryEntry

import kotlinx.coroutines.flow.FlowCollector

class DictionaryEntriesFlowCollector(private val collector: FlowCollector<List<DictionaryEntry>>) :
    FlowCollector<RowProcessingResult> {

    override suspend fun emit(value: RowProcessingResult) = collector.emit(value.dictionaryEntries)
}
