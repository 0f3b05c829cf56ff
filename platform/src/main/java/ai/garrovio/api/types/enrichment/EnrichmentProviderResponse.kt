package ai.garrovio.api.types.enrichment

import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesConfig
import kotlinx.serialization.Serializable

/** The enrichment providers known, with how the front end shows their output values. */
@Serializable
data class EnrichmentProviderResponse(
    val providers: List<EnrichmentProvider>,
    val outputAttributes: UIEnrichmentOutputAttributesConfig,
)
