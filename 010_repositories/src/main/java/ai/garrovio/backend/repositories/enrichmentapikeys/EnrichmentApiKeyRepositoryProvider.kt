/*
 * Exposes enrichment API key operations as an EnrichmentApiKeyRepository by forwarding each call
 * through suspendServiceCall to the repository that the block receives. The base class is given
 * the sync server sentinel, a file-system repository and a client repository. Every override here
 * forwards its arguments and result unchanged, and this class keeps no state of its own.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId

class EnrichmentApiKeyRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: EnrichmentApiKeyRepositoryFS,
    remoteRepository: EnrichmentApiKeyRepositoryClient,
) : AppIdRepositoryRemoteAwareProvider<EnrichmentApiKeyId, EnrichmentApiKey, EnrichmentApiKeyRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository,
), EnrichmentApiKeyRepository {
    /**
     * Inside the block, createItem resolves against the block's receiver rather than this
     * provider. The call therefore forwards instead of recursing, and the same holds for every
     * forward below.
     */
    override suspend fun createItem(enrichmentApiKey: EnrichmentApiKey): EnrichmentApiKey =
        suspendServiceCall { createItem(enrichmentApiKey) }

    /**
     * The id-to-id map comes back unchanged from the receiving repository.
     */
    override suspend fun createItems(items: List<EnrichmentApiKey>): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> =
        suspendServiceCall { createItems(items) }

    override suspend fun create(
        providerId: EnrichmentProviderId,
        name: String,
        key: String,
        makeItDefault: Boolean,
    ): EnrichmentApiKey = suspendServiceCall { create(providerId, name, key, makeItDefault) }

    override suspend fun update(id: EnrichmentApiKeyId, name: String, key: String, makeItDefault: Boolean): EnrichmentApiKey =
        suspendServiceCall { update(id, name, key, makeItDefault) }

    override suspend fun fetchKeys(): List<EnrichmentApiKey> = suspendServiceCall { fetchKeys() }

    /**
     * Uses a block body so the forward's result is dropped and this override returns Unit.
     */
    override suspend fun makeDefault(enrichmentProviderId: EnrichmentProviderId, enrichmentApiKeyId: EnrichmentApiKeyId) {
        suspendServiceCall { makeDefault(enrichmentProviderId, enrichmentApiKeyId) }
    }

    override suspend fun getDefaultEnrichmentApiKeyIds(): Set<EnrichmentApiKeyId> =
        suspendServiceCall { getDefaultEnrichmentApiKeyIds() }
}
