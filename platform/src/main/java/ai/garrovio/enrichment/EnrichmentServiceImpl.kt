/*
 * Sends one enrichment call. It resolves the provider, the query and the API key, runs the query's
 * path and body scripts over the call's parameters, fills the request template through
 * withParameters, and sends it. Only a successful answer goes through the response-body script;
 * any other status returns the raw body. Unknown providers, queries or keys throw, while a send
 * that fails becomes a Failed response with code 0.
 */
package ai.garrovio.enrichment

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.provider.EnrichmentApiKeyPlacement
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore.ScriptKind
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.enrichment.provider.keyFor
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.exceptions.EnrichmentExceptionCodes
import ai.garrovio.types.api.exceptions.enrichment.EnrichmentAppRequestTokenException
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException

/**
 * Calls enrichment providers over HTTP with [httpClient]: the query's request with the call's parameters
 * and API key (found through [apiKeysFetcher] when the call does not bring it), passed through the query's
 * transformer scripts. An answer the provider refuses or fails is given with its status; a provider that
 * cannot be reached gives [EnrichmentResponseStatus.Failed].
 */
class EnrichmentServiceImpl(
    private val httpClient: HttpClient,
    private val apiKeysFetcher: EnrichmentApiKeysFetcher,
    private val providerUtils: EnrichmentProviderUtils,
) : EnrichmentService {

    override suspend fun request(request: EnrichmentRequest): EnrichmentResponse {
        val provider = providerUtils.getEnrichmentProvider(request.providerId)
            ?: throw CommonAppException("Enrichment provider ${request.providerId.id} is not known")
        val query = provider.query(request.queryId)
            ?: throw CommonAppException("Enrichment provider ${provider.name} has no query ${request.queryId.id}")
        // Key order: the call's own non-empty key, then the fetcher's (run on Dispatchers.IO),
        // else an EnrichmentAppRequestTokenException.
        val key = request.apiKey?.takeIf { it.isNotEmpty() }
            ?: withContext(Dispatchers.IO) { apiKeysFetcher.keyFor(provider.id, request.apiKeyId) }?.key
            ?: throw EnrichmentAppRequestTokenException("No API key for ${provider.name}", EnrichmentExceptionCodes.TOKENS_API_KEY_ERROR)
        // A template brought by the call is used as is; otherwise it is built the same way
        // EnrichmentCompiler.apiRequest builds it.
        val template = request.apiRequest ?: providerUtils.buildApiRequest(provider, query)
        val urlParameters = transform(ScriptKind.PATH, query, request.urlParameters)
        val bodyParameters = transform(ScriptKind.BODY, query, request.bodyParameters)
        val httpRequest = withParameters(template, urlParameters, bodyParameters, provider.apiKeyPlacement, key)

        val response = try {
            httpClient.request(httpRequest.buildHttpRequest())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn { "Enrichment call ${provider.name}/${query.id.id} failed: ${e.message}" }
            // Code 0 and an empty body mark that no HTTP answer came.
            return EnrichmentResponse(EnrichmentResponseStatus.Failed, 0, "")
        }
        val status = EnrichmentResponseStatus.ofHttpStatus(response.status.value)
        // The body is read for every status, so refusals and errors carry the provider's text.
        val text = response.bodyAsText()
        val body = if (status == EnrichmentResponseStatus.Success) {
            EnrichmentProviderScriptStore.transform(ScriptKind.RESPONSE_BODY, query, text)
        } else text
        return EnrichmentResponse(status, response.status.value, body)
    }

    private fun transform(kind: ScriptKind, query: EnrichmentProviderQuery, parameters: Map<String, JsonElement>): Map<String, JsonElement> {
        // Only PATH and BODY are passed here; without a script the parameters go through
        // unchanged.
        val script = if (kind == ScriptKind.PATH) query.pathTransformerScript else query.bodyTransformerScript
        if (script == null) return parameters
        val transformed = EnrichmentProviderScriptStore.transform(kind, query, JsonObject(parameters).toString())
        // The script's output must be a JSON object, whose fields become the new parameters.
        return Json.parseToJsonElement(transformed).jsonObject
    }

    private companion object {
        private val logger = KotlinLogging.logger {}

        /**
         * [template] with [urlParameters] put in their `{name}` placeholders of the URL or else added to its
         * query string, [bodyParameters] as its JSON body (when there are any), and [key] where [placement] says.
         */
        fun withParameters(
            template: ExternalApiRequest,
            urlParameters: Map<String, JsonElement>,
            bodyParameters: Map<String, JsonElement>,
            placement: EnrichmentApiKeyPlacement,
            key: String,
        ): ExternalApiRequest {
            var url = template.url
            val query = mutableListOf<Pair<String, String>>()
            urlParameters.forEach { (name, value) ->
                val values = if (value is JsonArray) value.map(::text) else listOf(text(value))
                val placeholder = "{$name}"
                // Values for a placeholder are joined with commas and encoded, with '+' turned
                // into %20, so {city} with ["New York", "Paris"] gives New%20York%2CParis; without
                // a placeholder, each value is added to the query string, so tags ["a", "b"] gives
                // tags=a&tags=b.
                if (placeholder in url) url = url.replace(placeholder, encode(values.joinToString(",")).replace("+", "%20"))
                else values.forEach { query += name to it }
            }
            // A copy of the headers, so the template's own map is never changed.
            val headers = LinkedHashMap(template.headers)
            // A key in the header gets the placement's prefix; otherwise it goes into the query
            // string under the placement's name.
            if (placement.inHeader) headers[placement.name] = placement.prefix + key else query += placement.name to key
            if (query.isNotEmpty()) {
                // Added with '&' when the URL already has a query string; here names and values
                // keep URLEncoder's '+' for spaces.
                url += (if ('?' in url) "&" else "?") + query.joinToString("&") { (name, value) -> encode(name) + "=" + encode(value) }
            }
            // Body parameters replace the template's body entirely; with none, the template's body
            // stays.
            val body = if (bodyParameters.isEmpty()) template.body else JsonObject(bodyParameters).toString()
            return template.copy(url = url, headers = headers, body = body)
        }

        private fun text(value: JsonElement): String = if (value is JsonPrimitive) value.content else value.toString()

        private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)
    }
}
