package ai.garrovio.enrichment.domain.provider

import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.JsonPathParser
import kotlinx.serialization.Serializable

/** Where a provider's API key goes in a request: the query parameter or the header [name], after [prefix]. */
@Serializable
data class EnrichmentApiKeyPlacement(
    val inHeader: Boolean = true,
    val name: String = "Authorization",
    val prefix: String = "Bearer ",
)

/**
 * An enrichment provider: an HTTP API at [baseUrl] called with the user's API key, with its enrichment
 * [queries] (a call per row) and its [searchQueries] (a call giving many rows).
 */
@Serializable
data class EnrichmentProvider(
    val id: EnrichmentProviderId,
    val name: String,
    val description: String = "",
    val baseUrl: String = "",
    val apiKeyPlacement: EnrichmentApiKeyPlacement = EnrichmentApiKeyPlacement(),
    val queries: List<EnrichmentProviderQuery> = emptyList(),
    val searchQueries: List<EnrichmentProviderQuery> = emptyList(),
) {
    fun allQueries(): List<EnrichmentProviderQuery> = queries + searchQueries

    fun query(id: EnrichmentProviderQueryId): EnrichmentProviderQuery? = allQueries().firstOrNull { it.id == id }
}

/**
 * The JSON path where an answer's entries are. With [transformDictionaryToArray], the object found there
 * is read as an array of its entries, each key put in the entry's field [transformedDictionaryKeyName].
 */
@Serializable
data class EnrichmentJsonPathExpression(
    val path: String,
    val transformDictionaryToArray: Boolean = false,
    val transformedDictionaryKeyName: String = "key",
) {
    /** The parsed path; null when it is not valid. */
    val jsonPath: JsonPath? get() = runCatching { JsonPathParser.parse(path) }.getOrNull()
}

/** The status of an enrichment call, as the status column shows it. */
enum class EnrichmentResponseStatus(val text: String) {
    Success("Success"),
    NotFound("Not found"),
    Unauthorized("API key refused"),
    TooManyRequests("Too many requests"),
    Failed("Failed"),
    EmptyInput("Empty input");

    companion object {
        /** The status of a row whose input is empty: no call is made for it. */
        val defaultEmptyInput = EmptyInput

        /** The status of an answer with the HTTP status [code]. */
        fun ofHttpStatus(code: Int): EnrichmentResponseStatus = when (code) {
            in 200..299 -> Success
            404 -> NotFound
            401, 403 -> Unauthorized
            429 -> TooManyRequests
            else -> Failed
        }
    }
}
