// Stands in for the LaunchDarkly remote configuration: it holds no values, so every caller
// falls back to its own default.
package ai.garrovio.cloud.services.config

import kotlinx.serialization.KSerializer

/** Values of the remote configuration, by request. */
interface RemoteConfigSource {
    /**
     * The list [request] names (a `ai.garrovio.sentinel.config.ConfigRequest`), or null when the
     * remote configuration has none.
     */
    fun <T> getConfigList(request: Any, serializer: KSerializer<T>): List<T>?
}

/** The remote configuration of this machine: it has no values. */
class DefaultsRemoteConfigSource : RemoteConfigSource {
    override fun <T> getConfigList(request: Any, serializer: KSerializer<T>): List<T>? = null
}
