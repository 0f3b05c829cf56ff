package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.github.reactivecircus.cache4k.Cache

class EnrichmentApiKeyRepositoryClient : IdRepositoryClient(), EnrichmentApiKeyRepository {

    private val allKeysCache: Cache<Boolean, List<EnrichmentApiKey>> = Cache.Builder<Boolean, List<EnrichmentApiKey>>().build()
    private val defaultKeysCache: Cache<Boolean, Set<EnrichmentApiKeyId>> = Cache.Builder<Boolean, Set<EnrichmentApiKeyId>>().build()

    // A new key makes both cached key lists stale.
    override suspend fun create(providerId: EnrichmentProviderId, name: String, key: String, makeItDefault: Boolean): EnrichmentApiKey = callPostOrThrow<EnrichmentApiKey>("create", CreateEnrichmentApiKeyDTO(providerId, name, key, makeItDefault)).
        also {
            allKeysCache.invalidateAll()
            defaultKeysCache.invalidateAll()
        }

}
