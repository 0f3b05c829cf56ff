/*
 * Groups what an external-API run needs: an action on a graph transaction, a row processor and the
 * data for the external calls.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls

data class ExternalApiDataBundle(
    val graphTransaction: (GraphTransaction) -> Unit,
    val rowProcessor: RowProcessor,
    val dataForExternalCalls: DataForExternalCalls
)
