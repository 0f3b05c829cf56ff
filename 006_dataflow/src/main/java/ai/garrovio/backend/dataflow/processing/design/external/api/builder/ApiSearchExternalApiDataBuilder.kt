/*
 * Prepares everything a design run needs to run an API search node against an external provider:
 * checks for an API key, resolves the node's query tables, turns the selected rows into search
 * requests and builds the row processor that executes them. `build` drives the sequence. It
 * fetches the data first, reports the initial call event, then builds the processor from that same
 * data, and finally computes the starting row position from the update mode. Rows are grouped so
 * that each chunk of input values becomes one search request, or a single placeholder row when no
 * table-bound parameter exists.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.external.StatusUtils
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.core.table.ProvidedCellView
import ai.garrovio.core.table.TableData
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.external.calls.processors.row.apisearch.APISearchRowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiSearchRowProcessorConfig
import ai.garrovio.external.calls.request.processor.ApiCallQueryParametersProcessor
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.graph.nodes.dictionary.ProcessingRow
import ai.garrovio.types.api.exceptions.EnrichmentExceptionCodes
import ai.garrovio.types.api.exceptions.enrichment.EnrichmentAppRequestTokenException
import ai.garrovio.types.api.external.AllAtOnce
import ai.garrovio.types.api.external.NextSeveralRows
import ai.garrovio.types.api.external.PreviewRows
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.flows.BatchTaskProgressStatus

import kotlinx.coroutines.flow.FlowCollector

class ApiSearchExternalApiDataBuilder(
    private val enrichmentService: EnrichmentService
) : ExternalApiDataBuilder<DeclaredAPISearchNode> {
    override suspend fun build(
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        node: DeclaredAPISearchNode,
        updateMode: UpdateMode,
        handler: FlowCollector<RowReceivedEvent>
    ): ExternalApiDataBundle? {
        val declaration = node.declaration

        // Without a key, no search can be made. A REJECTED status carrying a token error is
        // emitted to the handler, and null tells the caller there is nothing to run.
        if (node.apiKey.isEmpty()) {
            StatusUtils.sendStatus(
                BatchTaskProgressStatus.REJECTED,
                handler,
                EnrichmentAppRequestTokenException(
                    message = "No API key specified",
                    errorCode = EnrichmentExceptionCodes.TOKENS_API_KEY_ERROR
                )
            )
            return null
        }

        val queryParameters = node.queryParameters
        // The list of tables resolved here is passed to both `fetchDataFor` and
        // `buildRowProcessor`, so the chunked rows and the column parameters come from the same
        // tables.
        val tableDataList = EnrichmentExternalApiDataUtils.getQueryTableData(queries, queryParameters)

        val data = fetchDataFor(
            tableDataList = tableDataList,
            node = node,
            updateMode = updateMode
        )
        // The initial event is sent after the rows are chunked, so it reflects the search rows
        // built below rather than the raw selection.
        StatusUtils.initialCallEvent(handler, data)

        val rowProcessor = buildRowProcessor(
            enrichmentService = enrichmentService,
            tableDataList = tableDataList,
            node = node,
            updateMode = updateMode,
            data = data
        )

        // Full runs and previews start from row 0. Incremental runs start just before the first
        // fetched row, so a first index of 10 gives a last row of 9. Any other mode throws.
        val initLastRowAndTotal = when (updateMode) {
            is AllAtOnce, is PreviewRows -> {
                declaration.initLastRowAndTotal(
                    lastRow = 0,
                    updateMode = updateMode
                )
            }

            is NextSeveralRows -> {
                declaration.initLastRowAndTotal(
                    lastRow = data.firstRowIndex() - 1,
                    updateMode = updateMode
                )
            }

            else -> throw IllegalStateException("APISearch doesn't support $updateMode update mode.")
        }
        return ExternalApiDataBundle(
            initLastRowAndTotal,
            rowProcessor,
            data
        )
    }

    companion object {
        /**
         * Shared by `build`. It is public on the companion so the processor can be built from
         * already fetched data.
         */
        fun buildRowProcessor(
            enrichmentService: EnrichmentService,
            tableDataList: List<TableData>,
            node: DeclaredAPISearchNode,

            updateMode: UpdateMode,
            data: DataForExternalCalls,
        ): RowProcessor {
            val nodeQueryParameters = node.queryParameters
            val enrichmentProviderQuery = node.enrichmentProviderQuery

            // Column data are looked up for the node's parameters in the given tables, then
            // converted into the per-column API parameter bundle the processor sends with each
            // request.
            val columnsData = EnrichmentExternalApiDataUtils.getColumnsData(
                nodeQueryParameters,
                tableDataList
            )

            val nodeColumnApiParametersBundle = EnrichmentQueryColumnsParametersProcessor.getEnrichmentApiParametersBundleByColumns(
                nodeQueryParameters,
                columnsData
            )

            val config = ApiSearchRowProcessorConfig(
                enrichmentProviderQuery = enrichmentProviderQuery,
                nodeQueryParameters = nodeQueryParameters,
                apiRequest = node.externalAPIInfo.apiRequest,
                apiKey = node.declaration.apiKey,
                maxRowsPerSearch = when (updateMode) {
                    is PreviewRows -> updateMode.rowsAmount
                    else -> node.maxRowsPerSearch
                }
            )

            return APISearchRowProcessor(
                config = config,
                sources = data.usedFields,
                enrichmentApiParametersBundle = nodeColumnApiParametersBundle,
                enrichmentService = enrichmentService
            )
        }

        /**
         * Produces the rows that drive the search. Each returned row is one API request, not one
         * table row.
         */
        fun fetchDataFor(
            tableDataList: List<TableData>,
            node: DeclaredAPISearchNode,
            updateMode: UpdateMode
        ): DataForExternalCalls {
            val nodeQueryParameters = node.queryParameters
            val enrichmentProviderQuery = node.enrichmentProviderQuery

            val referenceTableParameter = getReferenceTableParameter(
                tableDataList = tableDataList,
                enrichmentProviderQuery = enrichmentProviderQuery,
                nodeQueryParameters = nodeQueryParameters
            )

            // Only the first table's provided cells are used. An empty view is substituted when no
            // tables were resolved, so preparation still runs.
            val providedCellView = tableDataList
                .firstOrNull()
                ?.providedCells
                ?: ProvidedCellView(emptyList(), emptyList())

            // The node serves as both the declared node and its own parent, and an empty
            // dictionary is passed, so no values from other graph nodes feed in.
            val rawData = node.declaration.prepareDataForExternalCalls(
                declaredNode = node,
                parentGraphNode = node,
                tableData = providedCellView,
                dictionary = NodeDictionary.empty,
                mode = updateMode
            )

            val chunkSize = referenceTableParameter?.chunkSize
            val dataList = evaluateDataList(
                referenceTableParameter = referenceTableParameter,
                chunkSize = chunkSize,
                selectedData = rawData.selectedData
            )
            // The chunked rows and their count replace the prepared selection. For example, three
            // chunks give a list of three rows and a count of 3.
            return rawData.copy(dataList, dataList.size)
        }

        // Groups the selected rows into chunks, one search row per chunk; without a reference parameter a single placeholder row is used.
        private fun evaluateDataList(
            referenceTableParameter: EnrichmentProviderQueryFilter?,
            chunkSize: Int?,
            selectedData: List<ProcessingRow>
        ) =
            if (referenceTableParameter != null && chunkSize != null && selectedData.isNotEmpty()) {
                val parameterBuildOptions = referenceTableParameter.parameterBuildOptions
                val prefix = parameterBuildOptions.prefix
                val suffix = parameterBuildOptions.suffix

                // `chunked` throws if the chunk size is zero or negative. For 5 rows with a chunk
                // size of 2, it gives chunks of 2, 2 and 1, with ids 0, 1 and 2.
                selectedData
                    .chunked(chunkSize)
                    .mapIndexed { index, sourceDataList ->
                        val dataList = sourceDataList.mapNotNull {
                            // Only each row's first value is used. Rows with no values are
                            // dropped, so a chunk may contribute fewer values than its size.
                            it.values.firstOrNull()
                        }
                        // The reference parameter's own rules combine the chunk's values into one
                        // parameter value, which is then wrapped in the configured prefix and
                        // suffix.
                        val parameterValue = ApiCallQueryParametersProcessor.evaluateValue(
                            initialParameter = referenceTableParameter,
                            dataList = dataList
                        )
                        ProcessingRow(
                            id = index,
                            values = listOf(prefix + parameterValue + suffix)
                        )
                    }
            } else {
                // This fallback also applies when a reference parameter exists but the selection
                // is empty or no chunk size is set.
                listOf(
                    ProcessingRow(
                        id = 0,
                        values = listOf("start empty")
                    )
                )
            }

        // First non-static provider parameter that is bound to a non-manual node parameter.
        private fun getReferenceTableParameter(
            tableDataList: List<TableData>,
            enrichmentProviderQuery: EnrichmentProviderQuery,
            nodeQueryParameters: List<DeclaredEnrichmentQueryParameter>
        ): EnrichmentProviderQueryFilter? {
            // With no tables there is nothing to bind to, so the search falls back to the single
            // placeholder row.
            if (tableDataList.isEmpty()) return null

            // The check is `isManual == false`, so a provider parameter with no matching node
            // parameter (which gives null) is skipped just like a manual one.
            return enrichmentProviderQuery.queryParameters.firstOrNull { parameter ->
                !parameter.isValueStatic && nodeQueryParameters.firstOrNull { it.parameter.id == parameter.id }?.isManual == false
            }
        }
    }
}
