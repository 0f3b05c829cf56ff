package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import io.github.reactivecircus.cache4k.Cache

class EnrichmentApiKeyRepositoryClient() :
    IdRepositoryClient(), EnrichmentApiKeyRepository {

    private val allKeysCache = Cache.Builder<Boolean, List<EnrichmentApiKey>>()
        .build()

    override suspend fun createItem(enrichmentApiKey: EnrichmentApiKey): EnrichmentApiKey {
        val newItem = callPostOrThrow<EnrichmentApiKey>("createItem", enrichmentApiKey)
        // The cached key list no longer matches once a key has been added
        allKeysCache.invalidateAll()
        return newItem
    }

}
