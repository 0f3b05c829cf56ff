package ai.garrovio.enrichment

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.enrichment.provider.keyFor
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.github.oshai.kotlinlogging.KotlinLogging

/** What the graph compiler needs of enrichment: providers and their queries, the keys nodes are set up with, the queries' requests. */
class EnrichmentCompiler(
    private val apiKeysFetcher: EnrichmentApiKeysFetcher,
    private val providerUtils: EnrichmentProviderUtils = EnrichmentProviderUtils,
) {
    fun findProvider(providerId: EnrichmentProviderId): EnrichmentProvider? = providerUtils.getEnrichmentProvider(providerId)

    /** The key (its text) the calls of a node using the provider [providerId] with the key [apiKeyId] are made with; null when there is none. */
    fun apiKey(providerId: EnrichmentProviderId, apiKeyId: EnrichmentApiKeyId?): String? = try {
        apiKeysFetcher.keyFor(providerId, apiKeyId)?.key?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        logger.warn { "The API keys of ${providerId.id} cannot be read: ${e.message}" }
        null
    }

    fun apiRequest(provider: EnrichmentProvider, query: EnrichmentProviderQuery): ExternalApiRequest =
        providerUtils.buildApiRequest(provider, query)

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
