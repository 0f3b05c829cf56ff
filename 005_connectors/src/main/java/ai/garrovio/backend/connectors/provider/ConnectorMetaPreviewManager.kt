/*
 * Collects connector meta previews from a map of source providers and caches the resulting lists.
 * A null source type means all providers, stored under the UNKNOWN key. Lookup by service name
 * always goes through that all-providers path. A provider that throws adds an empty list instead
 * of failing the whole call.
 */
package ai.garrovio.backend.connectors.provider

import ai.garrovio.cloud.services.elt.preview.ConnectorMetaPreviewSourceProvider
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.Duration.Companion.minutes

class ConnectorMetaPreviewManager(private val sources: Map<MetaPreviewSourceType, ConnectorMetaPreviewSourceProvider>) {

    /**
     * Holds one entry, so asking for a different key evicts the previous list and the next switch
     * refetches.
     */
    private val cache =
        Cache.Builder<MetaPreviewSourceType, List<ConnectorMetaPreview>>()
            .maximumCacheSize(1)
            .expireAfterAccess(10.minutes)
            .build()

    suspend fun connectorMetaPreview(metaPreviewSourceType: MetaPreviewSourceType? = null): List<ConnectorMetaPreview> {
        val cacheKey = metaPreviewSourceType ?: MetaPreviewSourceType.UNKNOWN

        // For a specific type the cached list is filtered again. For null it falls through, and
        // the loader below is skipped because the entry exists.
        cache.get(cacheKey)?.let {
            if (metaPreviewSourceType != null) {
                return it.filter { preview -> preview.sourceType == metaPreviewSourceType }
            }
        }

        val previews = if (metaPreviewSourceType != null) {
            sources.filter { it.key == metaPreviewSourceType }.values
        } else {
            sources.values
        }

        // The loader runs only on a miss. A list emptied by failing providers is cached as well.
        return cache.get(cacheKey) {
            previews.flatMap { fetchConnectorMetaPreviews(it) }
        }
    }

    private suspend fun fetchConnectorMetaPreviews(provider: ConnectorMetaPreviewSourceProvider): List<ConnectorMetaPreview> {

        return try {
            provider.connectorMetaPreview()
        } catch (e: Exception) {
            logger.info { "Error while fetching connector meta preview: ${e.message}" }

            emptyList()
        }
    }


    /**
     * Scans every provider's previews, so it also replaces the single cache entry with the
     * all-providers list.
     */
    suspend fun connectorMetaPreview(serviceName: String) =
        connectorMetaPreview().firstOrNull { it.id == serviceName }
            ?: throw IllegalArgumentException("Connector Meta Preview with service name = $serviceName not found")

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
