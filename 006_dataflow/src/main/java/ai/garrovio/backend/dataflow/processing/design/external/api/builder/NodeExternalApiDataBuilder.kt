/*
 * Assembles everything needed to run external API calls for one declared external API node during
 * a design run. It reads the parent node's table data, turns it into prepared call data (which
 * also emits a start event to the handler), derives a graph transaction from the first row to
 * process, and builds a row processor around the injected call function. The three pieces are
 * returned together in a bundle, and this implementation always returns a bundle rather than null.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.update.getParentTableData
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.processors.row.ExternalAPIRowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.types.api.external.UpdateMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * The injected call function is passed unchanged to each row processor this builder creates; build
 * itself never invokes it.
 */
class NodeExternalApiDataBuilder(
    private val externalApiCall: suspend (ExternalApiRequest) -> String,
) : ExternalApiDataBuilder<DeclaredExternalAPINode> {
    override suspend fun build(
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        node: DeclaredExternalAPINode,
        updateMode: UpdateMode,
        handler: FlowCollector<RowReceivedEvent>,
    ): ExternalApiDataBundle? {
        val declaration = node.declaration
        // The cast throws ClassCastException when the declaration is not a FollowUpNode, before
        // any data is read.
        val tableData = queries.getParentTableData(declaration as FollowUpNode)
        // This suspends until the STARTED event has been emitted to the handler, so the collector
        // sees that event before the bundle is returned.
        val dataForExternalCalls = prepareExternalApiDataWithParent(
            tableData = tableData,
            compiledGraph = stateController.compiledGraph,
            graphMemory = stateController.graphMemory,
            updateMode = updateMode,
            declaredNode = node,
            flow = handler
        )
        // The argument is one less than the first row index: a first index of 5 passes 4, and a
        // first index of 0 passes -1.
        val builderUpdateBatch = declaration.updateLastRow(dataForExternalCalls.firstRowIndex() - 1)
        val externalApiRowProcessor = ExternalAPIRowProcessor(
            ApiRowProcessorConfig(node.externalAPIInfo),
            dataForExternalCalls.usedFields,
            externalApiCall
        )

        return ExternalApiDataBundle(
            graphTransaction = builderUpdateBatch,
            rowProcessor = externalApiRowProcessor,
            dataForExternalCalls = dataForExternalCalls,
        )
    }
}
