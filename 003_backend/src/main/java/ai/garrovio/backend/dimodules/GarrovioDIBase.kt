/*
 * Assembles the backend's Kodein dependency container from constructor-supplied configuration and
 * a fixed set of feature modules. The environment, config and design-time database modules are
 * built eagerly at construction, but the container itself is built only on first access to `di`,
 * through three steps that subclasses can override: environment first, then features, then an
 * empty final hook.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.api.auth.authEnvModule
import ai.garrovio.backend.db.common.connectors.ConnectorConfig
import ai.garrovio.backend.db.postgresql.postgresqlDesignTimeDbModule
import ai.garrovio.backend.db.snowflake.snowflakeDesignTimeDbModule
import ai.garrovio.backend.utils.ApplicationPaths
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.expressions.functions.functionsModule
import ai.garrovio.graph.dimodules.graphManagerModule
import ai.garrovio.paygate.client.PaygateServerConfig
import ai.garrovio.paygate.client.paygateClientModule
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.SyncServerConfig
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import org.kodein.di.*

open class GarrovioDIBase(
  lifetime: Lifetime,
  applicationPaths: ApplicationPaths,
  connectorConfig: ConnectorConfig,
  connectorMeta: ConnectorMeta,
  private val fivetranClientConfig: FivetranClientConfig,
  authConfig: AuthConfig,
  defaultSyncServerConfiguration: SyncServerConfig,
  defaultPaygateServerConfig: PaygateServerConfig,
  appClientType: AppClientType
) {
  // The singleton hands back the constructor's Lifetime instance on every lookup.
  private val initialAppModule = DI.Module("initialAppModule") {
    bind<Lifetime> { singleton { lifetime } }
  }
  private val envModule = envModule(applicationPaths, fivetranClientConfig, authConfig, connectorConfig, connectorMeta)
  private val configModule =
    configModule(appClientType, connectorConfig.isTest, defaultSyncServerConfiguration, defaultPaygateServerConfig)
  // Any connector type other than Snowflake falls back to the PostgreSQL module, so a Postgres or
  // unlisted type gives the same design-time bindings.
  private val designTimeDbModule = when (connectorMeta.type) {
    ConnectorType.Postgres -> postgresqlDesignTimeDbModule
    ConnectorType.Snowflake -> snowflakeDesignTimeDbModule
    else -> postgresqlDesignTimeDbModule
  }


  // The container is not built until `di` is first read, so subclass overrides are in force by the
  // time the hooks run.
  val di by LazyDI {
    DI {
      preCompose(this)
      compose()
      postCompose(this)
    }
  }

  protected fun DI.MainBuilder.composeEnvironment() {
    import(initialAppModule)
    import(configModule)
    import(envModule)
    import(authEnvModule)
  }

  // Compose

  protected open fun preCompose(mainBuilder: DI.MainBuilder) {
    // Subclasses that override this hook and skip calling super will not get the base environment
    // modules.
    mainBuilder.composeEnvironment()
  }

  protected open fun DI.MainBuilder.compose() {
    import(paygateClientModule)
    import(appAIModule)
    import(appELTModule(fivetranClientConfig))
    import(appEnrichmentModule)
    import(designTimeDbModule)
    import(commonDbModule)
    import(dataSourceModule)
    import(dataFlowModule)
    import(graphManagerModule)
    import(functionsModule())
    import(wsSubscriptionsModule)
  }

  // Runs last, so a subclass can add bindings on top of everything above.
  protected open fun postCompose(mainBuilder: DI.MainBuilder) {}
}
