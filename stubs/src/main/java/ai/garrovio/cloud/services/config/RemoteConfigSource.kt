// Stands in for the LaunchDarkly remote configuration: it holds no values, so every caller
// falls back to its own default.
package ai.garrovio.cloud.services.config

import ai.garrovio.sentinel.config.ConfigRequest
import ai.garrovio.types.api.auth.FeatureFlagUserContext
import kotlinx.serialization.KSerializer

/** Values of the remote configuration, by request. */
interface RemoteConfigSource {
    /** The list [request] names, or null when the remote configuration has none. */
    fun <T> getConfigList(request: ConfigRequest, serializer: KSerializer<T>): List<T>?

    /** The value of [key] for [user] (null: nobody signed in) as text, or null when the remote configuration has none. */
    fun getConfigString(key: String, user: FeatureFlagUserContext?): String?
}

/** The remote configuration of this machine: it has no values. */
class DefaultsRemoteConfigSource : RemoteConfigSource {
    override fun <T> getConfigList(request: ConfigRequest, serializer: KSerializer<T>): List<T>? = null

    override fun getConfigString(key: String, user: FeatureFlagUserContext?): String? = null
}
