/*
 * Looks up enrichment API keys across user keys from a repository, paid keys and system keys.
 * fetchKeys merges them in user, paid, system order, and the by-id and default-key lookups scan
 * that merged list through a timed blocking call. Three caches, keyed by key id, by provider for
 * default keys and by provider for paid keys, each hold at most 50 entries for ten seconds after
 * writing. A lookup that finds nothing caches nothing, so each repeated miss refetches.
 */
package ai.garrovio.backend.utils

import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.enrichment.provider.EnrichmentApiKeysSource
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

data class CombinedApiKeySource(
    val userKeys: EnrichmentApiKeyRepository,
    val paidKeys: EnrichmentApiKeysSource,
    val systemApiKeys: EnrichmentApiKeysSource,
) : EnrichmentApiKeysFetcher, EnrichmentApiKeysSource {
    private companion object {
        /**
         * Serves as both the size cap of every cache and the threshold for bulk warming. With 49
         * merged keys, a miss caches all of them; with 50, it caches only the requested one.
         */
        const val DEFAULT_CACHE_SIZE = 50L
    }

    val keysCache = Cache.Builder<EnrichmentApiKeyId, EnrichmentApiKey>()
        .maximumCacheSize(DEFAULT_CACHE_SIZE)
        .expireAfterWrite(10.seconds)
        .build()

    val defaultCache = Cache.Builder<EnrichmentProviderId, EnrichmentApiKey>()
        .maximumCacheSize(DEFAULT_CACHE_SIZE)
        .expireAfterWrite(10.seconds)
        .build()

    val paidCache = Cache.Builder<EnrichmentProviderId, EnrichmentApiKey>()
        .maximumCacheSize(DEFAULT_CACHE_SIZE)
        .expireAfterWrite(10.seconds)
        .build()

    override suspend fun fetchKeys(): List<EnrichmentApiKey> {
        // A failing paid source yields no paid keys instead of failing the merge. Errors from the
        // system or user source still propagate.
        val paid = try {
            paidKeys.fetchKeys()
        } catch (e: Exception) {
            emptyList()
        }
        val systemApiKeys = systemApiKeys.fetchKeys()
        val user = userKeys.fetchKeys()
        return user + paid + systemApiKeys
    }

    /**
     * Bridges the suspend fetch into the non-suspending lookups by blocking the calling thread.
     * Exceeding the timeout throws a TimeoutCancellationException.
     */
    private fun fetchKeysWithBlocking(): List<EnrichmentApiKey> = runBlocking {
        withTimeout(SubscriptionManagerConfig.defaultSubscriptionTimeout) {
            fetchKeys()
        }
    }

    override fun getApiKeyByKeyId(keyId: EnrichmentApiKeyId): EnrichmentApiKey? {
        val cached = keysCache.get(keyId)
        if (cached != null) return cached
        val keys = fetchKeysWithBlocking()
        var foundedKey: EnrichmentApiKey? = null
        // Large key sets would overflow the cache, so only the requested key is cached then
        if (keys.size >= DEFAULT_CACHE_SIZE) {
            foundedKey = keys.firstOrNull { it.id == keyId }
            if (foundedKey != null) {
                keysCache.put(keyId, foundedKey)
            }
        } else {
            // A miss warms the cache with every key, so later lookups of other ids skip the fetch.
            // If ids repeat, this branch returns the last match, while the branch above returns
            // the first.
            keys.forEach { key ->
                if (key.id == keyId) {
                    foundedKey = key
                }
                keysCache.put(key.id, key)
            }
        }
        return foundedKey
    }

    override fun getDefaultApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey? {
        val cached = defaultCache.get(providerId)
        if (cached != null) return cached
        val keys = fetchKeysWithBlocking()
        var foundedKey: EnrichmentApiKey? = null
        if (keys.size >= DEFAULT_CACHE_SIZE) {
            foundedKey = keys.firstOrNull { it.isDefault && it.enrichmentProviderId == providerId }
            if (foundedKey != null) {
                defaultCache.put(providerId, foundedKey)
            }
        } else {
            // Only default keys are cached, one per provider. With several defaults for one
            // provider, the last one wins in the cache and as the result.
            keys.forEach { key ->
                if (key.isDefault && key.enrichmentProviderId == providerId) {
                    foundedKey = key

                }
                if (key.isDefault) {
                    defaultCache.put(key.enrichmentProviderId, key)
                }
            }
        }
        return foundedKey
    }

    /**
     * Queries only the paid source, without the blocking timeout, and caches a hit under the
     * requested provider.
     */
    override suspend fun getPaidApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey? {
        val cached = paidCache.get(providerId)
        if (cached != null) return cached
        val paid = try {
            paidKeys.fetchKeys()
        } catch (e: Exception) {
            emptyList()
        }
        return paid.firstOrNull { it.enrichmentProviderId == providerId }?.also {
            paidCache.put(providerId, it)
        }
    }

    override fun isPaid(id: Int): Boolean {
        // Goes through the cached by-id lookup. A key found in no source raises
        // IllegalStateException rather than returning false.
        val apiKeyByKeyId = getApiKeyByKeyId(EnrichmentApiKeyId(id))
        if (apiKeyByKeyId != null) {
            return apiKeyByKeyId.paid
        } else {
            throw IllegalStateException("No API key with id: $id found in CombinedApiKeySource")
        }
    }
}
