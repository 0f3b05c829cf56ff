/*
 * Resolves sync-server and paygate settings, using the locally configured URL when it is set and
 * fetching one from the remote config source only when it is blank. Remote lookups share a cache
 * of up to 128 entries keyed by ConfigKey. API keys always come from the local defaults.
 */
package ai.garrovio.backend.config

import ai.garrovio.paygate.client.PaygateServerConfig
import ai.garrovio.sentinel.config.ConfigKey
import ai.garrovio.sentinel.config.PaygateServerKey
import ai.garrovio.sentinel.config.SyncServerKey
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.tools.config.SyncServerConfig
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BackendConfigProvider(internal val remoteConfigSource: AppRemoteConfigSource, private val defaultSyncServerConfig: SyncServerConfig, private val defaultPaygateServerConfig: PaygateServerConfig) {
    internal val cache: Cache<ConfigKey, String> = Cache.Builder<ConfigKey, String>().maximumCacheSize(128).build()

    // Cached remote lookup; falls back to the default when the remote source has no value.
    private fun getRemoteStringConfig(key: ConfigKey, default: String = ""): String =
        runBlocking {
            // runBlocking blocks the calling thread. If the lookup runs past two minutes,
            // withTimeout throws TimeoutCancellationException rather than returning the default.
            withTimeout(REMOTE_CONFIG_TIMEOUT_REQUEST) {
                // A cache hit skips the remote call. Only non-null remote values are stored, so a
                // key with no remote value is requested again on every call.
                cache.get(key) ?: remoteConfigSource.getConfigString(key)?.also {
                    cache.put(key, it)
                }
            }
        } ?: default

    fun syncServerConfig(): SyncServerConfig =
        SyncServerConfig(
            defaultSyncServerConfig.url.ifBlank { getRemoteStringConfig(SyncServerKey.SYNC_SERVER_URL) },
            defaultSyncServerConfig.apiKey,
        )

    fun paygateServerConfig(): PaygateServerConfig =
        PaygateServerConfig(
            defaultPaygateServerConfig.url.ifBlank { getRemoteStringConfig(PaygateServerKey.SERVER_URL) },
            defaultPaygateServerConfig.apiKey,
        )

    private companion object {
        val REMOTE_CONFIG_TIMEOUT_REQUEST = 2.toDuration(DurationUnit.MINUTES)
    }
}
