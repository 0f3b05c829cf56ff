/*
 * Builds the external-call bundle for an enrichment node in a design run. It first requires an API
 * key. It then reads the parent table through the query manager and prepares rows and used fields
 * using the state controller's compiled graph and graph memory. Tables named by the node's query
 * parameters are fetched separately, and buildRowProcessor turns their columns and the used fields
 * into an EnrichmentRowProcessor. The returned bundle pairs that processor with the prepared data
 * and a last-row update for the node.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.external.StatusUtils
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.update.getParentTableData
import ai.garrovio.core.table.TableData
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.processors.row.EnrichmentRowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.types.api.exceptions.EnrichmentExceptionCodes
import ai.garrovio.types.api.exceptions.enrichment.EnrichmentAppRequestTokenException
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.flows.BatchTaskProgressStatus
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.coroutines.flow.FlowCollector

class EnrichmentExternalApiDataBuilder(
    private val enrichmentService: EnrichmentService,
) : ExternalApiDataBuilder<DeclaredEnrichmentNode> {

    override suspend fun build(
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        node: DeclaredEnrichmentNode,
        updateMode: UpdateMode,
        handler: FlowCollector<RowReceivedEvent>,
    ): ExternalApiDataBundle? {

        val enrichmentNode = node.declaration
        // An empty key rejects the run before any query is made. A REJECTED status carrying a
        // token exception is sent to the handler first, so the collector learns why no rows will
        // arrive.
        if (node.apiKey.isEmpty()) {
            StatusUtils.sendStatus(
                BatchTaskProgressStatus.REJECTED, handler,
                EnrichmentAppRequestTokenException(
                    "No API key specified",
                    EnrichmentExceptionCodes.TOKENS_API_KEY_ERROR
                )
            )
            // Null tells the caller there is no bundle to execute.
            return null
        }
        val parentTableData = queries.getParentTableData(enrichmentNode)
        val preparedData = prepareExternalApiDataWithParent(
            parentTableData,
            stateController.compiledGraph,
            stateController.graphMemory,
            updateMode,
            node,
            handler,
        )

        val tablesData = EnrichmentExternalApiDataUtils.getQueryTableData(
            queries, node.queryParameters
        )
        val rowProcessor = buildRowProcessor(
            enrichmentService,
            node,
            tablesData,
            preparedData.usedFields
        )
        return ExternalApiDataBundle(
            graphTransaction = enrichmentNode.updateLastRow(
                preparedData.firstRowIndex() - 1
            ),
            rowProcessor = rowProcessor,
            dataForExternalCalls = preparedData,
        )
    }

    companion object {
        /**
         * This lives in the companion so a processor can be built from tables and fields that were
         * already fetched, without running build. Columns are taken from tablesData according to
         * the query parameters. They are then turned into the API parameter bundle that the
         * processor receives as dataBundle, alongside a config built from the node's query, output
         * type, key and API info.
         */
        fun buildRowProcessor(
            enrichmentService: EnrichmentService,
            node: DeclaredEnrichmentNode,
            tablesData: List<TableData>,
            usedFields: List<CompiledField>,
        ): RowProcessor {
            val queryParameters = node.queryParameters
            val columnsData =
                EnrichmentExternalApiDataUtils.getColumnsData(queryParameters, tablesData)
            val nodeColumnApiParametersBundle =
                EnrichmentQueryColumnsParametersProcessor.getEnrichmentApiParametersBundleByColumns(
                    queryParameters, columnsData
                )
            val config = EnrichmentRowProcessorConfig(
                enrichmentProviderQuery = node.enrichmentProviderQuery,
                queryParameters = queryParameters,
                type = node.outputField.type,
                apiKey = node.apiKey,
                externalApiInfo = node.externalAPIInfo
            )
            return EnrichmentRowProcessor(
                config = config,
                dataFields = usedFields,
                dataBundle = nodeColumnApiParametersBundle,
                enrichmentService = enrichmentService
            )
        }
    }
}
