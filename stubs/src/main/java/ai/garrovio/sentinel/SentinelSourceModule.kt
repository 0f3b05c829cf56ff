// The sentinel's bindings of its remote configuration to the stand-in for LaunchDarkly (RemoteConfigSource.kt),
// which holds no values. They are the sentinel's own (package ai.garrovio.sentinel) but live here, not in
// platform, because they name the stand-in's types.
package ai.garrovio.sentinel

import ai.garrovio.cloud.services.config.DefaultsRemoteConfigSource
import ai.garrovio.cloud.services.config.RemoteConfigSource
import ai.garrovio.cloud.services.config.RemoteFeatureFlagConfig
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import io.github.oshai.kotlinlogging.KotlinLogging
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

private val logger = KotlinLogging.logger {}

/**
 * Binds the [RemoteConfigSource] for this application (variant, channel, client type and version). There is no
 * LaunchDarkly here, in tests or not: the source holds no values and every value takes its default.
 */
fun DI.Builder.setupRemoteConfigSource(
    isTest: Boolean,
    remoteFeatureFlagConfig: RemoteFeatureFlagConfig,
    appVariant: String,
    appVersion: String,
) {
    logger.info {
        "Remote config for $appVariant $appVersion (${remoteFeatureFlagConfig.appChannel}, " +
            "${remoteFeatureFlagConfig.appClientType}${if (isTest) ", test" else ""}): no remote values, defaults apply"
    }
    bind<RemoteConfigSource>() with singleton { DefaultsRemoteConfigSource() }
}

/** Binds the sentinel's [AppRemoteConfigSource] over the bound [RemoteConfigSource]. */
val sentinelSourceModule = DI.Module("sentinelSourceModule") {
    bind<AppRemoteConfigSource>() with singleton { AppRemoteConfigSource(instance<RemoteConfigSource>()::getConfigString) }
}
