package ai.garrovio.sentinel

import ai.garrovio.sentinel.services.connectors.ConnectorSentinel
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Binds the sentinel's services. They read the remote configuration bound by `sentinelSourceModule` and
 * the quota usage kept by the bound `RestrictionStore`.
 */
val sentinelModule = DI.Module("sentinelModule") {
    bind<ConfigService>() with singleton { ConfigService(instance()) }
    bind<FeatureFlagService>() with singleton { FeatureFlagService(instance(), instance()) }
    bind<ConnectorSentinel>() with singleton { ConnectorSentinel(instance()) }
}
