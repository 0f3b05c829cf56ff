package ai.garrovio.enrichment.domain

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * A call of the query [queryId] of the provider [providerId] with the key [apiKeyId] (the provider's
 * default key when null): [urlParameters] go in the URL, [bodyParameters] in the JSON body, each by its
 * request name. Nodes give the key itself ([apiKey]) and the request compiled for the query ([apiRequest]).
 */
@Serializable
data class EnrichmentRequest(
    val providerId: EnrichmentProviderId,
    val queryId: EnrichmentProviderQueryId,
    val apiKeyId: EnrichmentApiKeyId? = null,
    val urlParameters: Map<String, JsonElement> = emptyMap(),
    val bodyParameters: Map<String, JsonElement> = emptyMap(),
    @Transient val apiKey: String? = null,
    @Transient val apiRequest: ExternalApiRequest? = null,
)

/** The answer of an enrichment call: its [status], the HTTP status [httpStatus] and the answer's [body] (JSON text). */
@Serializable
data class EnrichmentResponse(
    val status: EnrichmentResponseStatus,
    val httpStatus: Int,
    val body: String,
)
