package ai.garrovio.external.calls.processors.row

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.external.calls.processors.row.types.ApiTableProcessorConfig
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.graph.requestColumns
import ai.garrovio.types.graph.field.CompiledField
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException

private val logger = KotlinLogging.logger {}

/** The status of a call that failed, with its reason. */
private fun failed(e: Exception) = "Failed: ${e.message ?: e::class.simpleName}"

/**
 * Makes the request of an external API node for a row whose values are those of [inputColumns]: each
 * `{column}` of the request is replaced by the row's value (encoded in the URL, escaped in a JSON body),
 * and the answer is sent with [sendRowsForEnrichment]. A failed call keeps its reason as status, no value.
 */
class ExternalAPIRowProcessor(
    private val config: ApiRowProcessorConfig,
    private val inputColumns: List<CompiledField>,
    private val sendRowsForEnrichment: suspend (ExternalApiRequest) -> String,
) : RowProcessor {
    private val template = config.externalAPIInfo.apiRequest
    private val usedColumns = requestColumns(listOf(template.url, template.body.orEmpty()) + template.headers.values, inputColumns)

    override suspend fun processRow(rowIndex: Int, row: List<Any?>, totalRows: Int): RowProcessingResult {
        val key = dictionaryKey(usedColumns, inputColumns, row)
        val values = usedColumns.mapIndexed { index, field -> field.name to key[index] }
        val request = template.copy(
            url = values.fold(template.url) { url, (name, value) -> url.replace("{$name}", URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")) },
            headers = template.headers.mapValues { (_, header) -> values.fold(header) { text, (name, value) -> text.replace("{$name}", value) } },
            body = template.body?.let { body ->
                values.fold(body) { text, (name, value) -> text.replace("{$name}", JsonPrimitive(value).toString().removeSurrounding("\"")) }
            },
        )
        val entry = try {
            DictionaryEntry(key, sendRowsForEnrichment(request))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn { "Request for row $rowIndex failed: ${e.message}" }
            DictionaryEntry(key, "", failed(e))
        }
        return RowProcessingResult(listOf(entry))
    }
}

/** Makes the one request of an API table node; its answer is the one entry of the node's dictionary. */
class APITableRowProcessor(
    private val config: ApiTableProcessorConfig,
    private val externalApiCall: suspend (request: ExternalApiRequest) -> String?,
) : RowProcessor {
    override suspend fun processRow(rowIndex: Int, row: List<Any?>, totalRows: Int): RowProcessingResult {
        val entry = try {
            DictionaryEntry(emptyArray(), externalApiCall(config.externalAPIInfo.apiRequest).orEmpty())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn { "Request of ${config.externalAPIInfo.apiRequest.url} failed: ${e.message}" }
            DictionaryEntry(emptyArray(), "", failed(e))
        }
        return RowProcessingResult(listOf(entry))
    }
}
