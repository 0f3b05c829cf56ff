package ai.garrovio.enrichment.domain.provider.ui

import ai.garrovio.enrichment.domain.provider.EnrichmentApiKeyPlacement
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.Serializable

/** How the front end shows an output value of enrichment queries: its [label], in the [group] it is listed under. */
@Serializable
data class UIEnrichmentOutputAttribute(
    val name: String,
    val label: String = name,
    val group: String = "",
)

/** How the front end shows the output values of enrichment queries, by output name. */
@Serializable
data class UIEnrichmentOutputAttributesConfig(
    val attributes: List<UIEnrichmentOutputAttribute> = emptyList(),
)

/** The display configuration of output values, as loaded at start. */
object UIEnrichmentOutputAttributesStore {
    @Volatile
    private var config = UIEnrichmentOutputAttributesConfig()

    fun registerOutputAttributesConfig(config: UIEnrichmentOutputAttributesConfig) {
        this.config = config
    }

    fun getConfig(): UIEnrichmentOutputAttributesConfig = config
}

/**
 * The providers the application itself knows, without files: the AI service, whose keys the AI nodes use.
 * They are among the providers from the start, so the providers are loaded from files when there are no more.
 */
object SystemEnrichmentProviderStore {
    /** The AI service's provider: it offers no enrichment query, its keys are for the AI nodes. */
    val openAI = EnrichmentProvider(
        id = EnrichmentProviderId("openai"),
        name = "OpenAI",
        description = "Keys of the AI service used by the AI nodes",
        baseUrl = "https://api.openai.com/v1",
        apiKeyPlacement = EnrichmentApiKeyPlacement(),
    )

    val providers: List<EnrichmentProvider> = listOf(openAI)

    fun enrichmentProviderSize(): Int = providers.size
}
