package ai.garrovio.enrichment.domain.provider.meta

import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import kotlinx.serialization.Serializable

/** Asks for the possible values of the parameter [parameterId] of a query that contain [text], at most [limit] of them. */
@Serializable
data class EnrichmentMetaRequest(
    val providerId: EnrichmentProviderId,
    val queryId: EnrichmentProviderQueryId,
    val parameterId: String,
    val text: String = "",
    val limit: Int = 20,
)

/** The possible values found, those starting with the text first. */
@Serializable
data class EnrichmentMetaResponse(
    val values: List<String>,
)
