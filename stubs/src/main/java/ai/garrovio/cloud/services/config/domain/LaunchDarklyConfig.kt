// Stands in for the settings of the LaunchDarkly client, which is not reached here.
package ai.garrovio.cloud.services.config.domain

import kotlinx.serialization.Serializable

/** The LaunchDarkly SDK key the remote configuration would be read with. */
@Serializable
data class LaunchDarklyConfig(val sdkKey: String = "") {
    companion object {
        fun empty() = LaunchDarklyConfig()
    }
}
