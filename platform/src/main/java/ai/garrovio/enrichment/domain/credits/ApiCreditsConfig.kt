package ai.garrovio.enrichment.domain.credits

import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import kotlinx.serialization.Serializable

/** What a call of each query of the provider [enrichmentProviderId] costs in credits of a paid key ([defaultCredits] when not listed). */
@Serializable
data class ApiCreditsConfig(
    val enrichmentProviderId: EnrichmentProviderId,
    val credits: Map<EnrichmentProviderQueryId, Int> = emptyMap(),
    val defaultCredits: Int = 1,
)
