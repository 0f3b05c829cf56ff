/*
 * Declares the contract for storing enrichment API keys by id, also serving as an
 * EnrichmentApiKeysSource. Besides plain id access it covers single and bulk creation, edits, and
 * choosing a default key per provider.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.provider.EnrichmentApiKeysSource
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId

interface EnrichmentApiKeyRepository :
    IdRepository<EnrichmentApiKeyId, EnrichmentApiKey>,
    EnrichmentApiKeysSource {
    suspend fun createItem(enrichmentApiKey: EnrichmentApiKey): EnrichmentApiKey
    suspend fun createItems(items: List<EnrichmentApiKey>): Map<EnrichmentApiKeyId, EnrichmentApiKeyId>
    /**
     * When makeItDefault is true, the new key should also become its provider's default.
     */
    suspend fun create(
        providerId: EnrichmentProviderId,
        name: String,
        key: String,
        makeItDefault: Boolean
    ): EnrichmentApiKey
    suspend fun update(
        id: EnrichmentApiKeyId,
        name: String,
        key: String,
        makeItDefault: Boolean
    ): EnrichmentApiKey
    /**
     * Marks one key as the default for the given provider.
     */
    suspend fun makeDefault(enrichmentProviderId: EnrichmentProviderId,
                            enrichmentApiKeyId: EnrichmentApiKeyId)
    /**
     * Returns the ids of all keys currently marked as a provider default.
     */
    suspend fun getDefaultEnrichmentApiKeyIds(): Set<EnrichmentApiKeyId>
}
