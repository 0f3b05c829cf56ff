/*
 * Turns an API-table node into the bundle a design run uses for external calls. The bundle pairs a
 * row processor, configured from the node's external API info and driven by the injected
 * externalApiCall, with DataForExternalCalls.allAtOnce and an empty graph transaction.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.processors.row.APITableRowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiTableProcessorConfig
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.types.api.external.UpdateMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * The request function is supplied by whoever creates this builder, so how requests are sent and
 * what a null response means are decided outside this class.
 */
class ApiTableExternalApiDataBuilder(
    private val externalApiCall: suspend (request: ExternalApiRequest) -> String?,
) : ExternalApiDataBuilder<DeclaredAPITableNode> {

    override suspend fun build(
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        node: DeclaredAPITableNode,
        updateMode: UpdateMode,
        handler: FlowCollector<RowReceivedEvent>,
    ): ExternalApiDataBundle {
        val data = DataForExternalCalls.allAtOnce
        val rowProcessor = APITableRowProcessor(
            config = ApiTableProcessorConfig(node.externalAPIInfo),
            externalApiCall = externalApiCall
        )
        // The empty graph transaction means building this bundle records no change to the graph.
        return ExternalApiDataBundle(
            graphTransaction = { },
            rowProcessor = rowProcessor,
            dataForExternalCalls = data,
        )
    }

}
