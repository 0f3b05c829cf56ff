package ai.garrovio.enrichment.provider

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId

/** Gives the enrichment API keys of one origin (the user's, the paid ones, the system's). */
interface EnrichmentApiKeysSource {
    suspend fun fetchKeys(): List<EnrichmentApiKey>
}

/** Finds the key enrichment calls are made with. */
interface EnrichmentApiKeysFetcher {
    fun getApiKeyByKeyId(keyId: EnrichmentApiKeyId): EnrichmentApiKey?

    /** The key marked as default for the provider. */
    fun getDefaultApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey?

    /** The key bought through the paygate for the provider. */
    suspend fun getPaidApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey?

    fun isPaid(id: Int): Boolean
}

/**
 * The key calls of the provider [providerId] are made with: the key [apiKeyId] when given, else the
 * provider's default key; null when there is none, or when the key is one of another provider.
 */
fun EnrichmentApiKeysFetcher.keyFor(providerId: EnrichmentProviderId, apiKeyId: EnrichmentApiKeyId?): EnrichmentApiKey? {
    val key = if (apiKeyId == null) getDefaultApiKeyByProviderId(providerId) else getApiKeyByKeyId(apiKeyId)
    return key?.takeIf { it.enrichmentProviderId == providerId }
}
