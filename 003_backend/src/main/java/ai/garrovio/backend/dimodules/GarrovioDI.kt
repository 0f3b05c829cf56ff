/*
 * Builds the application's Kodein container by turning the Ktor ApplicationEnvironment into
 * connector, Fivetran, auth, sync-server, paygate and client-type settings and passing them, with
 * lifetime and paths, to GarrovioDIBase. Two hooks then extend the main builder: preCompose runs
 * the base version and adds sentinel, auth, AI, external-node and enrichment modules, while
 * postCompose adds the data source, flow settings and the caller-supplied platform module.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.api.clients.externalNodeClientModule
import ai.garrovio.backend.api.auth.authModule
import ai.garrovio.backend.config.appClientType
import ai.garrovio.backend.config.asAuthConfig
import ai.garrovio.backend.config.asConnectorConfig
import ai.garrovio.backend.config.asConnectorMeta
import ai.garrovio.backend.config.asFivetranConfig
import ai.garrovio.backend.config.asPaygateServerConfig
import ai.garrovio.backend.config.asSyncServerConfig
import ai.garrovio.backend.utils.ApplicationPaths
import ai.garrovio.cloud.services.ai.aiModule
import ai.garrovio.graph.dimodules.prodFlowSettingsModule
import ai.garrovio.paygate.client.ai.paidAIModule
import ai.garrovio.sentinel.sentinelModule
import ai.garrovio.sentinel.sentinelSourceModule
import ai.garrovio.tools.lifetime.Lifetime

import io.ktor.server.application.ApplicationEnvironment

import org.kodein.di.DI

/**
 * developmentMode is used only to build the auth config and the client type; platformSpecificDi is
 * kept for postCompose.
 */
class GarrovioDI(
    lifetime: Lifetime,
    applicationPaths: ApplicationPaths,
    developmentMode: Boolean,
    environment: ApplicationEnvironment,
    private val platformSpecificDi: DI.Module
) : GarrovioDIBase(
    lifetime,
    applicationPaths,
    environment.asConnectorConfig(),
    environment.asConnectorMeta(),
    environment.asFivetranConfig(),
    environment.asAuthConfig(developmentMode),
    environment.asSyncServerConfig(),
    environment.asPaygateServerConfig(),
    environment.appClientType(developmentMode),
) {
    /**
     * Calls super first, so the base class's modules are added before these eight, which are
     * imported in the listed order.
     */
    override fun preCompose(mainBuilder: DI.MainBuilder) {
        super.preCompose(mainBuilder)
        mainBuilder.apply {
            import(sentinelSourceModule)
            import(sentinelModule)
            import(authModule)
            import(appAIModuleConfig)
            import(paidAIModule)
            import(aiModule)
            import(externalNodeClientModule)
            import(appEnrichmentServiceModule)
        }
    }

    /**
     * Does not call super, so this hook adds only these three modules, with platformSpecificDi
     * imported last.
     */
    override fun postCompose(mainBuilder: DI.MainBuilder) {
        mainBuilder.apply {
            import(commonAppDataSource)
            import(prodFlowSettingsModule)
            import(platformSpecificDi)
        }
    }
}
