/*
 * Serves enrichment API keys from a cached list that merges keys from the key source with default
 * flags from the repository, and passes writes through to the repository. Every read method
 * filters or groups that cached list and maps each key to a meta descriptor, which also looks up
 * the owner's access role. Each write clears the cache so the next read rebuilds the list. Paid
 * keys can only be made default; any other update or delete of a paid key fails.
 */
package ai.garrovio.backend.dataflow.datamanagers

import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyProvider
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysSource
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId

import io.github.reactivecircus.cache4k.Cache

import kotlin.time.Duration.Companion.minutes

class EnrichmentApiKeysManager(
    private val apiKeysRepository: EnrichmentApiKeyRepository,
    private val enrichmentApiKeysFetcher: EnrichmentApiKeysSource,
    private val shareManager: ShareManager,
) {
    /**
     * Holds at most one entry, always under the key true, so the whole merged list is rebuilt once
     * it expires a minute after writing or after a write clears it.
     */
    private val enrichmentApiKeysCache = Cache.Builder<Boolean, List<EnrichmentApiKey>>()
        .maximumCacheSize(1)
        .expireAfterWrite(1.minutes)
        .build()

    suspend fun findById(id: EnrichmentApiKeyId): EnrichmentApiKey? {
        // Searches only the merged list, so a key absent from the key source is not found even if
        // the repository has it.
        return fetchAllKeys().find { it.id == id }
    }

    suspend fun findAll(): List<EnrichmentApiKeyMeta> {
        return getDescriptors(fetchAllKeys())
    }

    suspend fun getPaidKeys(): List<EnrichmentApiKeyMeta> {
        return getDescriptors(fetchAllKeys().filter { it.paid })
    }

    suspend fun getByProvider(enrichmentId: EnrichmentProviderId): List<EnrichmentApiKeyMeta> {
        return getDescriptors(fetchAllKeys().filter { it.enrichmentProviderId == enrichmentId })
    }

    suspend fun createEnrichmentKey(dto: CreateEnrichmentApiKeyDTO): EnrichmentApiKeyMeta {
        val key = apiKeysRepository.create(
            providerId = dto.providerId,
            name = dto.name,
            key = dto.key,
            makeItDefault = dto.makeItDefault
        ).getDescriptor()

        // Cleared after the insert so the next read rebuilds the list with the new key and any
        // default change.
        enrichmentApiKeysCache.invalidateAll()

        return key
    }

    suspend fun updateEnrichmentKey(dto: UpdateEnrichmentApiKeyDTO): EnrichmentApiKeyMeta {
        val paid = dto.id.isPaid()
        // Cleared before findById so the lookup below reads fresh keys rather than a list up to a
        // minute old.
        enrichmentApiKeysCache.invalidateAll()

        if (paid && dto.makeItDefault) {
            val key = checkNotNull(findById(dto.id)) { "EnrichmentApiKey(${dto.id}) not found" }
            apiKeysRepository.makeDefault(key.enrichmentProviderId, key.id)
            // Cleared again because makeDefault changed the stored defaults; the result is copied
            // with default = true rather than read back.
            enrichmentApiKeysCache.invalidateAll()
            return key.getDescriptor().copy(default = true)
        }

        // A paid key reaches here only without makeItDefault, and this check then throws
        // IllegalStateException.
        check(!paid) { "Paid key can't be updated" }

        val updatedKey = apiKeysRepository.update(
            id = dto.id,
            name = dto.name,
            key = dto.key,
            makeItDefault = dto.makeItDefault
        )

        return updatedKey.getDescriptor()
    }

    suspend fun deleteEnrichmentKey(apiKeyId: EnrichmentApiKeyId) {
        // Throws before the cache or repository is touched, so a rejected delete changes nothing.
        check(!apiKeyId.isPaid()) { "Paid key can't be deleted" }

        enrichmentApiKeysCache.invalidateAll()
        apiKeysRepository.delete(apiKeyId)
    }

    suspend fun getAllNotEmptyProviders(): List<EnrichmentApiKeyProvider> {
        // Providers unknown to EnrichmentProviderUtils are dropped; the count is the number of
        // keys grouped under each provider.
        return getActiveEnrichmentsByKeys().mapNotNull { (providerId, keys) ->
            EnrichmentProviderUtils
                .getEnrichmentProvider(providerId)
                ?.let { EnrichmentApiKeyProvider(it.id, it.name, keys.count()) }
        }
    }

    suspend fun getActiveEnrichmentsByKeys(): Map<EnrichmentProviderId, List<EnrichmentApiKey>> {
        return fetchAllKeys().groupBy { it.enrichmentProviderId }
    }

    /**
     * Fetches all enrichment keys and marks stored defaults as `default`; for each provider without
     * one, a candidate key (the last paid one, otherwise the first one) is marked instead.
     */
    private suspend fun fetchAllKeys(): List<EnrichmentApiKey> {
        return enrichmentApiKeysCache.get(true) {
            // Paid ids are dropped here, so a paid key is marked default only through the
            // candidate rule below.
            val defaults = apiKeysRepository.getDefaultEnrichmentApiKeyIds().filterNot { it.isPaid() }
            val keysEnrichmentProviderIdWithDefault = mutableSetOf<EnrichmentProviderId>()
            val keysEnrichmentProviderId = mutableSetOf<EnrichmentProviderId>()
            val defaultCandidates = mutableMapOf<EnrichmentProviderId, EnrichmentApiKey>()

            val keys = enrichmentApiKeysFetcher.fetchKeys()
                .map { key ->
                    val enrichmentProviderId = key.enrichmentProviderId
                    keysEnrichmentProviderId.add(enrichmentProviderId)

                    if (key.id in defaults) {
                        keysEnrichmentProviderIdWithDefault.add(enrichmentProviderId)
                        return@map key.copy(isDefault = true)
                    }

                    // Example: provider P yields free A, paid B and paid C with no stored default;
                    // A becomes candidate as the first key, then B and C replace it, so C is
                    // marked. Keys already marked default return early and never become
                    // candidates.
                    if (enrichmentProviderId !in defaultCandidates || key.paid) {
                        defaultCandidates[enrichmentProviderId] = key
                    }

                    key
                }

            val withoutDefault = (keysEnrichmentProviderId - keysEnrichmentProviderIdWithDefault).toMutableSet()

            keys.map { key ->
                val enrichmentProviderId = key.enrichmentProviderId
                val defaultCandidate = defaultCandidates[enrichmentProviderId]

                // Removing the provider ensures only one key per provider gets the candidate mark,
                // even if the same id appears twice.
                if (defaultCandidate?.id == key.id && enrichmentProviderId in withoutDefault) {
                    withoutDefault.remove(enrichmentProviderId)
                    return@map key.copy(isDefault = true)
                }

                key
            }
        }
    }

    private suspend fun getDescriptors(list: List<EnrichmentApiKey>): List<EnrichmentApiKeyMeta> {
        return list.map { it.getDescriptor() }
    }

    suspend fun getUiPermissions(
        enrichmentApiKeyId: EnrichmentApiKeyId,
    ): UiPermissions? {
        return apiKeysRepository.getUiPermissionsOrNull(enrichmentApiKeyId)
    }

    suspend fun updatePermissions(
        enrichmentApiKeyId: EnrichmentApiKeyId,
        permissionsDelta: PermissionsDelta,
    ): UiPermissions? {
        return apiKeysRepository.updatePermissions(enrichmentApiKeyId, permissionsDelta)
    }

    private suspend fun EnrichmentApiKey.getDescriptor(): EnrichmentApiKeyMeta {
        // uiAccessRole takes one ShareManager lookup per key, so each list read makes one call for
        // every key it returns.
        return EnrichmentApiKeyMeta(
            id = id,
            name = name,
            key = key,
            enrichmentProviderId = enrichmentProviderId,
            default = isDefault,
            paidConfig = paidConfig,
            uiAccessRole = shareManager.getUserById(owner),
            sharedMembers = sharedMembers,
        )
    }
}
