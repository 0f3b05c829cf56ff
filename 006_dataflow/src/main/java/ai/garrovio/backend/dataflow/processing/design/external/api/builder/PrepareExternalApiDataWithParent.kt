/*
 * Turns a follow-up node's parent table cells and its stored dictionary into the data used for
 * external calls, then announces the start of the batch. The node must be both a FollowUpNode and
 * a DictionaryProvidingNode. Its parent is resolved through the compiled graph by its input node
 * id. A STARTED RowReceivedEvent is emitted before the prepared data is returned.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.core.table.TableData
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.flows.BatchTaskProgressStatus
import kotlinx.coroutines.flow.FlowCollector

suspend fun prepareExternalApiDataWithParent(
    tableData: TableData,
    compiledGraph: CompiledGraph,
    graphMemory: GraphMemory,
    updateMode: UpdateMode,
    declaredNode: DeclaredExternalCallsNode,
    flow: FlowCollector<RowReceivedEvent>,
): DataForExternalCalls {
    // The cast throws ClassCastException, and the require throws IllegalArgumentException, before
    // any lookup happens.
    val node = declaredNode.declaration as FollowUpNode
    require(node is DictionaryProvidingNode)
    val dictionary = graphMemory.dictionaryByNodeIdOrEmpty(node.id)
    val parent = compiledGraph.nodeById(node.inputNode.nodeId)
    val providedCells = tableData.providedCells
    val dataForExternalCalls = node.prepareDataForExternalCalls(
        declaredNode = declaredNode,
        parentGraphNode = parent,
        tableData = providedCells,
        dictionary = dictionary,
        mode = updateMode,
    )

    // The start event has no row and zero successes: with 10 rows and a first index of 3 it
    // reports 10 triggering rows and current index 3.
    flow.emit(
        RowReceivedEvent(
            triggeringRowsNumber = dataForExternalCalls.allRowsCount,
            currentRowIndex = dataForExternalCalls.firstRowIndex(),
            successfulResultsCount = 0,
            row = null,
            progressStatus = BatchTaskProgressStatus.STARTED,
        )
    )
    return dataForExternalCalls
}
