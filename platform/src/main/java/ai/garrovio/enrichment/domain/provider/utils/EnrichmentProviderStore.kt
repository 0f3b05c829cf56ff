package ai.garrovio.enrichment.domain.provider.utils

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.credits.ApiCreditsConfig
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.ui.SystemEnrichmentProviderStore
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import java.util.concurrent.ConcurrentHashMap

/** The enrichment providers known to the application, by id: the system ones and those loaded from files. */
object EnrichmentProviderStore {
    private val providers = ConcurrentHashMap<EnrichmentProviderId, EnrichmentProvider>(
        SystemEnrichmentProviderStore.providers.associateBy { it.id },
    )

    /** Adds [provider], or replaces the provider of its id; its queries are marked as its own. */
    fun registerEnrichmentProvider(provider: EnrichmentProvider) {
        providers[provider.id] = provider.copy(
            queries = provider.queries.map { it.copy(providerId = provider.id) },
            searchQueries = provider.searchQueries.map { it.copy(providerId = provider.id) },
        )
    }

    fun getEnrichmentProviders(): List<EnrichmentProvider> = providers.values.sortedBy { it.name }

    fun enrichmentProviderSize(): Int = providers.size

    internal fun get(id: EnrichmentProviderId): EnrichmentProvider? = providers[id]
}

/** The credits configurations of the providers whose paid keys count credits. */
object EnrichmentCreditsConfigStore {
    private val configs = ConcurrentHashMap<EnrichmentProviderId, ApiCreditsConfig>()

    fun registerEnrichmentApiCreditsConfig(config: ApiCreditsConfig) {
        configs[config.enrichmentProviderId] = config
    }

    fun enrichmentProvidersWithCreditsConfig(): List<EnrichmentProviderId> = configs.keys.sortedBy { it.id }
}

/** Finds providers and queries, and the HTTP requests of queries. */
object EnrichmentProviderUtils {
    fun getEnrichmentProvider(providerId: EnrichmentProviderId): EnrichmentProvider? = EnrichmentProviderStore.get(providerId)

    fun getQuery(providerId: EnrichmentProviderId, queryId: EnrichmentProviderQueryId): EnrichmentProviderQuery? =
        getEnrichmentProvider(providerId)?.query(queryId)

    /**
     * The request of [query]: its method on the provider's URL followed by the query's path (which may hold
     * `{name}` placeholders of URL parameters), answering JSON. Parameters and the key are added per call.
     */
    fun buildApiRequest(provider: EnrichmentProvider, query: EnrichmentProviderQuery): ExternalApiRequest =
        ExternalApiRequest(
            method = query.method.uppercase(),
            url = provider.baseUrl.trimEnd('/') + "/" + query.path.trimStart('/'),
            headers = mapOf("Accept" to "application/json"),
        )
}
