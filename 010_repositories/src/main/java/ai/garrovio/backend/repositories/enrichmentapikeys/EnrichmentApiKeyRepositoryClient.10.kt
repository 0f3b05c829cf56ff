package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.reactivecircus.cache4k.Cache

class EnrichmentApiKeyRepositoryClient(
    override val apiUri: String,
) : IdRepositoryClient<EnrichmentApiKeyId>(),
    EnrichmentApiKeyRepository {
    /**
     * Holds the default key ids under the single key `true`.
     */
    private val defaultKeysCache: Cache<Boolean, Set<EnrichmentApiKeyId>>

    override suspend fun getDefaultEnrichmentApiKeyIds(): Set<EnrichmentApiKeyId> {
        return defaultKeysCache.get(true) {
            callGetList<EnrichmentApiKeyId>("getDefaultEnrichmentApiKeyIds").toSet()
        }
    }

    override fun EnrichmentApiKeyId.toStr(): String = id.toString()
}
