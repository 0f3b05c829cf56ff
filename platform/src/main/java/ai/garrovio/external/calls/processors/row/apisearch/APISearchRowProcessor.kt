package ai.garrovio.external.calls.processors.row.apisearch

import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.parameter.ParameterPlacement
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.external.calls.processors.row.RowFlowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.external.calls.processors.row.types.ApiSearchRowProcessorConfig
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.serialization.jsonpath.MainRoot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs one search of an API search node. The row's first value (of [sources]) is the value of the query's
 * first parameter read from a column (the values of a chunk of rows, already joined), or a placeholder
 * when no parameter reads a column; the other parameters are those of [enrichmentApiParametersBundle], and
 * the query's page size parameter gets the node's rows per search. The answer is one dictionary entry,
 * the number of entries found in it its elements.
 */
class APISearchRowProcessor(
    private val config: ApiSearchRowProcessorConfig,
    private val sources: List<CompiledField>,
    private val enrichmentApiParametersBundle: EnrichmentApiParametersBundleImpl,
    private val enrichmentService: EnrichmentService,
) : RowFlowProcessor {
    private val query = config.enrichmentProviderQuery
    private val referenceParameter = config.nodeQueryParameters
        .firstOrNull { !it.parameter.isValueStatic && !it.isManual && it.parameter.chunkSize != null && sources.isNotEmpty() }?.parameter
    private val jsonPathUtils = JsonPathExpressionUtils.default

    override fun processRows(rowIndex: Int, row: List<Any?>, totalRows: Int): Flow<RowProcessingResult> = flow {
        val searchValue = row.firstOrNull()?.toString().orEmpty()
        val urlParameters = LinkedHashMap(enrichmentApiParametersBundle.requestPathParametersValues)
        val bodyParameters = LinkedHashMap(enrichmentApiParametersBundle.requestBodyParametersValues)
        referenceParameter?.let { parameter ->
            val target = if (parameter.placement == ParameterPlacement.BODY) bodyParameters else urlParameters
            target[parameter.requestName] = JsonPrimitive(searchValue)
        }
        query.limitParameter?.let { urlParameters[it] = JsonPrimitive(config.maxRowsPerSearch) }
        val response = enrichmentService.request(
            EnrichmentRequest(
                providerId = requireNotNull(query.providerId) { "Enrichment query ${query.id.id} has no provider" },
                queryId = query.id,
                apiKeyId = config.apiKey.id,
                urlParameters = urlParameters,
                bodyParameters = bodyParameters,
                apiRequest = config.apiRequest,
            ),
        )
        val found = if (response.status == EnrichmentResponseStatus.Success) entriesCount(response.body) else 0
        val output = if (response.status == EnrichmentResponseStatus.Success) response.body else ""
        emit(RowProcessingResult(listOf(DictionaryEntry(arrayOf(searchValue), output, response.status.text)), found))
    }

    /** How many entries the answer [body] holds at the query's entry path: the array's size, 1 for another value. */
    private fun entriesCount(body: String): Int {
        val json = runCatching { jsonPathUtils.jsonParser.parseToJsonElement(body) }.getOrNull() ?: return 0
        val path = query.rootJsonPath()
        val entries: JsonElement? = if (path is MainRoot) jsonPathUtils.jsonValue(json, path) else json
        return when (entries) {
            null -> 0
            is JsonArray -> entries.size
            else -> 1
        }
    }
}
