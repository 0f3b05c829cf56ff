package ai.garrovio.backend.dimodules

import ai.garrovio.backend.config.BackendConfigProvider
import ai.garrovio.backend.config.GarrovioEnvironment
import ai.garrovio.cloud.services.config.RemoteFeatureFlagConfig
import ai.garrovio.core.api.PaidApiCallOwnerService
import ai.garrovio.core.api.PaidApiCallOwnerServiceImpl
import ai.garrovio.paygate.client.PaygateServerConfig
import ai.garrovio.sentinel.setupRemoteConfigSource
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.SyncServerConfig
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun configModule(
  appClientType: AppClientType,
  isTest: Boolean,
  defaultSyncServerConfiguration: SyncServerConfig,
  defaultPaygateServerConfig: PaygateServerConfig,
) = DI.Module("configModule") {
  val remoteFeatureFlagConfig =
    RemoteFeatureFlagConfig.create(
      GarrovioEnvironment.appVariant(),
      GarrovioEnvironment.appChannel(),
      appClientType,
    )
  setupRemoteConfigSource(
    isTest,
    remoteFeatureFlagConfig,
    GarrovioEnvironment.appVariant().name,
    GarrovioEnvironment.appVersion(),
  )
  bind<BackendConfigProvider>() with
    singleton {
      BackendConfigProvider(
        instance<AppRemoteConfigSource>(),
        defaultSyncServerConfiguration,
        defaultPaygateServerConfig,
      )
    }

  bind<PaygateServerConfig>() with
    singleton {
      instance<BackendConfigProvider>().paygateServerConfig()
    }

  bind<PaidApiCallOwnerService>() with
    singleton {
      PaidApiCallOwnerServiceImpl()
    }
}
