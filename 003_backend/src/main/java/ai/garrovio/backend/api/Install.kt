/*
 * Configures a Ktor application for the backend: it installs a health check, content negotiation
 * and WebSockets, then mounts every API route group. The serializers for CBOR, JSON and ProtoBuf,
 * the managers and the services all come from one Kodein DI container passed in by the caller.
 * installGarrovioRouting sets up the plugins first and then calls installRouting, which resolves
 * each dependency and hands it to its route group. The last route is a WebSocket endpoint, which
 * only works because the WebSockets plugin was installed earlier.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.api.auth.AuthenticationService
import ai.garrovio.backend.api.auth.auth
import ai.garrovio.backend.api.connectors.ConnectorController
import ai.garrovio.backend.api.connectors.connectors
import ai.garrovio.backend.api.connectors.connectorsMeta
import ai.garrovio.backend.api.connectors.externalELTConnectors
import ai.garrovio.backend.common.http.plugins.HealthCheckPlugin
import ai.garrovio.backend.dataflow.datamanagers.EnrichmentApiKeysManager
import ai.garrovio.backend.dataflow.datamanagers.FlowJobManager
import ai.garrovio.backend.dataflow.datamanagers.PromptsManager
import ai.garrovio.backend.dataflow.datamanagers.ReportsManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemVariantManager
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.datamanagers.groups.GroupsManager
import ai.garrovio.backend.dataflow.datamanagers.groups.UiTeamManager
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.export.FlowDbtExporter
import ai.garrovio.backend.export.FlowExporter
import ai.garrovio.backend.export.FlowImporter
import ai.garrovio.backend.export.GithubExporter
import ai.garrovio.backend.repositories.gc.AppGarbageCollector
import ai.garrovio.backend.repositories.migration.MigrationService
import ai.garrovio.backend.subscriptions.GarrovioWebsocketServer
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.enrichment.EnrichmentMetaController
import ai.garrovio.enrichment.api.EnrichmentMetaService
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.gpt.api.AIService
import ai.garrovio.paygate.client.payments.PaygatePaymentInfoClient
import ai.garrovio.paygate.client.statistics.PaygateTokenStatisticsClient
import ai.garrovio.sentinel.ConfigService
import ai.garrovio.sentinel.FeatureFlagService
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.cbor.cbor
import io.ktor.serialization.kotlinx.json.json
import io.ktor.serialization.kotlinx.protobuf.protobuf
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import kotlinx.serialization.protobuf.ProtoBuf
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.kodein.di.DI
import org.kodein.di.instance

/**
 * Call once per Application. The plugins must be installed before routing, because the webSocket
 * route looks up the WebSockets plugin when it is registered.
 */
fun Application.installGarrovioRouting(di: DI) {
    install(HealthCheckPlugin)

    // A request or response is mapped to CBOR, JSON or ProtoBuf by its content type, and each
    // format uses the serializer instance bound in DI.
    install(ContentNegotiation) {

        // The delegate is resolved lazily, on first read, which happens on the next line.
        val cbor by di.di.instance<Cbor>()
        cbor(cbor)

        val json by di.di.instance<Json>()
        // Builds a new Json from the injected one's settings, with one change. Properties that
        // still hold their default values are left out of responses. For example, a field declared
        // as count: Int = 0 whose value is 0 is not written.
        json(Json(json) {
            encodeDefaults = false
        })

        val protobuf by di.di.instance<ProtoBuf>()
        protobuf(protobuf)

    }

    // WebSocket frames are converted with the same CBOR instance used for HTTP content
    // negotiation.
    install(WebSockets) {

        val garrovioDefaultSerializer: Cbor by di.di.instance()

        // Typed sends and receives on the socket are encoded as CBOR rather than as text.
        contentConverter = KotlinxWebsocketSerializationConverter(garrovioDefaultSerializer)

        // A ping is sent every 1000 ms.
        pingPeriodMillis = 1.seconds.inWholeMilliseconds
        // 15 minutes, which is 900000 ms, may pass without a frame before the connection is
        // treated as timed out.
        timeoutMillis = 15.minutes.inWholeMilliseconds

    }

    // Every route group is registered under the routing root with no shared prefix.
    routing {
        installRouting(di)
    }

}

/**
 * Each dependency is a lazy Kodein delegate. It is resolved from the container the first time it
 * is read, which happens when it is passed to a route group below. A missing binding fails at that
 * point, during startup.
 */
private fun Route.installRouting(di: DI) {

    val designRunsManager: DesignRunManager by di.instance()
    val enrichmentApiKeysManager: EnrichmentApiKeysManager by di.instance()
    val promptsManager: PromptsManager by di.instance()
    val reportsManager: ReportsManager by di.instance()
    val runtimeJobRunManager: JobRunsProvider by di.instance()
    val dataImageManager: DataImageManager by di.instance()
    val flowManager: FlowManager by di.instance()
    val flowJobManager: FlowJobManager by di.instance()
    val driveItemManager: DriveItemManager by di.instance()
    val driveItemVariantManager: DriveItemVariantManager by di.instance()
    val settingsManager: DatasetSettingsManager by di.instance()
    val flowExporter: FlowExporter by di.instance()
    val flowDbtExporter: FlowDbtExporter by di.instance()
    val flowImporter: FlowImporter by di.instance()
    val functionTable: FunctionTable by di.instance()
    val authConfig: AuthConfig by di.instance()
    val userManager: UserManager by di.instance()
    val shareManager: ShareManager by di.instance()
    val groupsManager: GroupsManager by di.instance()
    val teamsManager: UiTeamManager by di.instance()
    val githubExporter: GithubExporter by di.instance()
    val aiService: AIService by di.instance()
    val enrichmentService: EnrichmentService by di.instance()
    val enrichmentMetaController: EnrichmentMetaController by di.instance()
    val garbageCollector: AppGarbageCollector by di.instance()
    val authenticationService: AuthenticationService by di.instance()
    val featureFlagService: FeatureFlagService by di.instance()
    val migrationService: MigrationService by di.instance()
    val configService: ConfigService by di.instance()
    val paygateTokenStatisticsClient: PaygateTokenStatisticsClient by di.instance()
    val paygatePaymentInfoClient: PaygatePaymentInfoClient by di.instance()
    val connectorController: ConnectorController by di.instance()

    // Route groups are registered in order. Several of them share one instance, such as
    // runtimeJobRunManager, designRunsManager, connectorController and userManager.
    prompts(promptsManager)

    reports(reportsManager, runtimeJobRunManager)

    connectors(connectorController, userManager)
    connectorsMeta(connectorController)

    enrichmentApiKeys(enrichmentApiKeysManager)

    externalELTConnectors(connectorController)

    designRun(designRunsManager)

    jobRun(runtimeJobRunManager)

    dataImage(dataImageManager, designRunsManager)

    driveItem(driveItemManager, driveItemVariantManager, settingsManager)

    // Named arguments keep the flow routes' many collaborators matched to the right parameters.
    flows(
        flowManager = flowManager,
        flowImporter = flowImporter,
        flowExporter = flowExporter,
        flowDbtExporter = flowDbtExporter,
        designRunManager = designRunsManager,
        jobRunsManager = runtimeJobRunManager,
        githubExporter = githubExporter,
        garbageCollector = garbageCollector,
    )

    flowJobs(flowJobManager)

    groups(groupsManager)

    teams(teamsManager)

    users(userManager, migrationService, shareManager)

    system(functionTable)

    auth(authConfig, authenticationService)

    gpt(aiService)

    // The cast throws ClassCastException at startup if the bound EnrichmentMetaController does not
    // implement EnrichmentMetaService.
    enrichment(enrichmentService, enrichmentMetaController as EnrichmentMetaService)

    featureFlagServiceRouting(featureFlagService)

    configServiceRouting(configService)

    paymentRouting(paygateTokenStatisticsClient, paygatePaymentInfoClient)

    // Resolved here, just before the WebSocket route that uses it.
    val garrovioWebsocketServer: GarrovioWebsocketServer by di.instance()

    // Opens the WebSocket endpoint at path app-ws. Each connection is handled by the closure built
    // around the resolved server instance.
    webSocket("app-ws", handler = InstallInstallRoutingClosure(garrovioWebsocketServer))

}
