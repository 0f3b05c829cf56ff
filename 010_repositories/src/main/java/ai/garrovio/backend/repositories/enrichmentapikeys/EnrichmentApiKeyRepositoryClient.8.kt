package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import io.github.reactivecircus.cache4k.Cache

class EnrichmentApiKeyRepositoryClient : IdRepositoryClient(),
    EnrichmentApiKeyRepository {
    // The whole key list is cached under the single key `true`.
    private val allKeysCache: Cache<Boolean, List<EnrichmentApiKey>> =
        Cache.Builder<Boolean, List<EnrichmentApiKey>>()
            .build()

    override suspend fun fetchKeys(): List<EnrichmentApiKey> {
        val allKeys =
            allKeysCache.get(true) {
                callGetList<EnrichmentApiKey>("getAllKeys")
            }
        return allKeys
    }
}
