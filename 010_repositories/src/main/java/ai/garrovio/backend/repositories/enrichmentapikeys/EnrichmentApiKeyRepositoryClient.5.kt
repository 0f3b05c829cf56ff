package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.reactivecircus.cache4k.Cache

class EnrichmentApiKeyRepositoryClient : IdRepositoryClient(),
    EnrichmentApiKeyRepository {

    private val allKeysCache: Cache<Boolean, List<EnrichmentApiKey>> =
        Cache.Builder<Boolean, List<EnrichmentApiKey>>()
            .build()

    override suspend fun createItems(
        items: List<EnrichmentApiKey>
    ): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {
        val result: Map<EnrichmentApiKeyId, EnrichmentApiKeyId> = callPostOrThrow("createItems", items)
        // New keys make the cached key lists stale
        allKeysCache.invalidateAll()
        return result
    }

} // EnrichmentApiKeyRepositoryClient
