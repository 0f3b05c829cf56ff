package ai.garrovio.backend.utils

import ai.garrovio.cloud.services.config.RemoteConfigSource
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.provider.EnrichmentApiKeysSource
import ai.garrovio.sentinel.config.ConfigRequest

/** The enrichment API keys the remote configuration lists under [request]; none when it holds no such list. */
class RemoteConfigApiKeysSource(
    private val remoteConfigSource: RemoteConfigSource,
    private val request: ConfigRequest,
) : EnrichmentApiKeysSource {
    override suspend fun fetchKeys(): List<EnrichmentApiKey> =
        remoteConfigSource.getConfigList(request, EnrichmentApiKey.serializer()).orEmpty()

    companion object {
        /** The keys bought through the paygate. */
        val PAID_API_KEYS = ConfigRequest("enrichment-paid-api-keys")

        /** The keys the application itself provides. */
        val SYSTEM_API_KEYS = ConfigRequest("enrichment-system-api-keys")
    }
}
