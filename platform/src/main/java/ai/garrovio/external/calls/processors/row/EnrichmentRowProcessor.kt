/*
 * Turns one row into at most one enrichment call and one dictionary entry. processRow keys the
 * entry by the row's key columns and reads each row-bound parameter by column name, letting
 * ApiCallQueryParametersProcessor place it in a URL or body map. When every such value is empty it
 * returns without calling. Otherwise it merges those maps over the bundle's fixed values, calls
 * EnrichmentService and keeps the body only on success.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.external.calls.request.processor.ApiCallQueryParametersProcessor
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.graph.declared.rowColumns
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.graph.nodes.dictionary.filterValueIsEmpty
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.json.JsonElement

/**
 * Calls an enrichment query for a row whose values are those of [dataFields]: the parameters read row by
 * row take the row's values, the others are those of [dataBundle]. A row whose parameter values are all
 * empty is not sent ([EnrichmentResponseStatus.EmptyInput]); a refused call keeps its status, no value.
 */
class EnrichmentRowProcessor(
    private val config: EnrichmentRowProcessorConfig,
    private val dataFields: List<CompiledField>,
    private val dataBundle: EnrichmentApiParametersBundleImpl,
    private val enrichmentService: EnrichmentService,
) : RowProcessor {
    /**
     * Manual and static-valued parameters come from dataBundle, so only these read the row.
     */
    private val rowParameters = config.queryParameters.filterNot { it.isManual || it.parameter.isValueStatic }
    private val keyFields = config.queryParameters.rowColumns()

    override suspend fun processRow(rowIndex: Int, row: List<Any?>, totalRows: Int): RowProcessingResult {
        val key = dictionaryKey(keyFields, dataFields, row)
        val urlParameters = mutableMapOf<String, JsonElement>()
        val bodyParameters = mutableMapOf<String, JsonElement>()
        // A parameter whose column is not among dataFields gets index -1 and so a null value.
        // Parameters sharing a request name share one map slot: a multiple one appends to the same
        // name[] array, a single one overwrites.
        val values = rowParameters.map { parameter ->
            row.getOrNull(dataFields.indexOfFirst { it.name == parameter.parameterColumn?.name })
                .also { ApiCallQueryParametersProcessor.fillParameterMap(listOf(it), parameter.parameter, urlParameters, bodyParameters) }
        }
        // With no row parameters, values is empty and the call is still made with the bundle's
        // values alone.
        if (values.isNotEmpty() && values.all { it.filterValueIsEmpty() }) {
            return RowProcessingResult(listOf(DictionaryEntry(key, "", EnrichmentResponseStatus.defaultEmptyInput.text)))
        }
        val query = config.enrichmentProviderQuery
        // On a repeated name the row's value wins, as the right-hand map of + overrides, after
        // mapParameterName drops any [] suffix. A query with no provider throws from
        // requireNotNull, uncaught here.
        val response = enrichmentService.request(
            EnrichmentRequest(
                providerId = requireNotNull(query.providerId) { "Enrichment query ${query.id.id} has no provider" },
                queryId = query.id,
                urlParameters = dataBundle.requestPathParametersValues + urlParameters.entries.associate(ApiCallQueryParametersProcessor::mapParameterName),
                bodyParameters = dataBundle.requestBodyParametersValues + bodyParameters.entries.associate(ApiCallQueryParametersProcessor::mapParameterName),
                apiKey = config.apiKey,
                apiRequest = config.externalApiInfo.apiRequest,
            ),
        )
        // Any other status keeps an empty value but its status text.
        val output = if (response.status == EnrichmentResponseStatus.Success) response.body else ""
        return RowProcessingResult(listOf(DictionaryEntry(key, output, response.status.text)))
    }
}
