// Stands in for the LaunchDarkly client settings: the context (variant, channel, client type) that
// flags would be evaluated for. The stand-in source holds no flags, so it only names the context.
package ai.garrovio.cloud.services.config

import ai.garrovio.tools.config.AppChannel
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.AppVariants

data class RemoteFeatureFlagConfig(
    val appVariant: AppVariants,
    val appChannel: AppChannel,
    val appClientType: AppClientType,
) {
    companion object {
        fun create(appVariant: AppVariants, appChannel: AppChannel, appClientType: AppClientType) =
            RemoteFeatureFlagConfig(appVariant, appChannel, appClientType)
    }
}
