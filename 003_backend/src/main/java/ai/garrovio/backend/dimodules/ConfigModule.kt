/*
 * Builds a Kodein DI module that registers configuration and serialization singletons. Before any
 * binding, it builds a remote feature-flag config from the environment and the given client type
 * and passes it to setupRemoteConfigSource. BackendConfigProvider combines the
 * AppRemoteConfigSource instance with the passed default sync and paygate configs.
 * PaygateServerConfig and the SyncServerSentinel's URL are both read from that provider. Each
 * singleton is created on first retrieval.
 */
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
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import kotlinx.serialization.protobuf.ProtoBuf
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

@OptIn(ExperimentalSerializationApi::class)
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
  // Runs while the module body is being built, not when an instance is retrieved, so it happens
  // every time this builder runs.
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
      // Comes from the shared provider singleton, so it is computed once, on first retrieval.
      instance<BackendConfigProvider>().paygateServerConfig()
    }

  bind<PaidApiCallOwnerService>() with
    singleton {
      PaidApiCallOwnerServiceImpl()
    }

  // The URL is read inside a lambda, so it is looked up whenever the sentinel calls it rather than
  // fixed when the sentinel is created.
  bind<SyncServerSentinel>() with singleton { SyncServerSentinel { instance<BackendConfigProvider>().syncServerConfig().url } }

  // The formats the app stores and sends its data in: JSON for files and the API, CBOR and ProtoBuf for
  // the websocket and the sync server.
  bind<Json>() with singleton {
    Json {
      // Decoding skips fields this model does not declare instead of throwing, and encoding writes
      // properties even when they equal their defaults.
      ignoreUnknownKeys = true
      encodeDefaults = true
    }
  }
  bind<Cbor>() with singleton {
    Cbor {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }
  }
  bind<ProtoBuf>() with singleton {
    ProtoBuf {
      encodeDefaults = true
    }
  }
}
