/*
 * Configures the Ktor server: two lazily built shared values (a lifetime object, and version data
 * read from a bundled properties file), a startup module that logs environment details and
 * registers a wildcard GET redirect to the root, and a base module that installs common plugins.
 * The base module ties shutdown to the shared lifetime. Both the stop-preparing event and the
 * shutdown URL call terminate on it, and the periodic heap dump is given its lifetime. System info
 * is gathered separately on a background executor, and a failure there is logged only at debug
 * level.
 */
package ai.garrovio.backend.server.common

import ai.garrovio.backend.common.config.getValueOrDefault
import ai.garrovio.backend.common.tools.defaultCallLoggingConfig
import ai.garrovio.backend.common.tools.setupTracing
import ai.garrovio.backend.common.tools.files.getResource
import ai.garrovio.backend.config.GarrovioEnvironment
import ai.garrovio.tools.logging.generateCallId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopPreparing
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.engine.ShutDownUrl
import io.ktor.server.plugins.autohead.AutoHeadResponse
import io.ktor.server.plugins.callid.CallId
import io.ktor.server.plugins.callid.callIdMdc
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.plugins.conditionalheaders.ConditionalHeaders
import io.ktor.server.plugins.dataconversion.DataConversion
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.plugins.forwardedheaders.ForwardedHeaders
import io.ktor.server.plugins.forwardedheaders.XForwardedHeaders
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import org.slf4j.event.Level
import oshi.SystemInfo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Properties
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration

private val logger = KotlinLogging.logger {}

/**
 * This is created on first access, and the heap dump, the stop-preparing handler and the shutdown
 * URL all use this single instance.
 */
val applicationLifetimeDef: ApplicationLifetime by lazy { ApplicationLifetime() }

/**
 * Each property falls back to a default when it is absent from the file. The app name falls back
 * first to APP_NAME lowercased, then to "tabula". An exp_date that does not match yyyy-MM-dd makes
 * LocalDate.parse throw on first access.
 */
val versionInfo: VersionInfo by lazy {
    val props = Properties().apply {
        // use closes the resource stream once load has read it.
        getResource("project-info.properties")
            .use { load(it) }
    }
    VersionInfo(
        appName = props.getProperty("app_name", System.getenv("APP_NAME")?.lowercase() ?: "tabula"),
        distributionType = props.getProperty("distribution_type", "DESKTOP"),
        appVersion = props.getProperty("version", "0.0.0-dev"),
        eap = props.getProperty("eap", "false").toBoolean(),
        expDate = LocalDate.parse(
            props.getProperty("exp_date", "1970-01-01"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd")
        )
    )
}

const val KTOR_API_KEY_NAME = "xApiKey"

/**
 * This is the startup module: it logs mode, version, variant and channel, then registers the
 * redirect route.
 */
fun Application.module() {
    val logger = KotlinLogging.logger {}
    setupTracing("system-starter")
    logger.info { "====================================" }
    logger.info { "Production Mode: ${!developmentMode}" }
    logger.info { "App version: ${versionInfo.appVersion}" }
    logger.info { "App name: ${GarrovioEnvironment.appVariant()}" }
    logger.info { "App channel: ${GarrovioEnvironment.appChannel()}" }

    // Any throwable while registering routes is logged and then ends the process with exit code 1.
    try {
        routing {
            get("/*"){
                call.respondRedirect("/")
            }
        }

    } catch (t: Throwable) {
        logger.error(t) { "Error in App initialization sequence" }
        exitProcess(1)
    }
}

/**
 * Configures basic and common features.
 */
fun Application.baseKtorServerModule() {
    // The value is read as milliseconds from dump.interval. For example, "1800000" becomes a
    // 30-minute Duration. A non-numeric value makes toInt throw while the module is being set up.
    val dumpInterval = environment.config
        .config("dump")
        .getValueOrDefault("interval", "1800000") // default, every 30 min
        .toInt()
        .toDuration(DurationUnit.MILLISECONDS)
    dumpHeapSizePeriodically(applicationLifetimeDef.lifetime, dumpInterval)


    monitor.subscribe(ApplicationStopPreparing) { environment ->
        setupTracing("system-exit")
        logger.info { "Received environment.monitor(ApplicationStopPreparing)" }
        // The termination is timed, and only a duration above 100 ms is logged as a warning: 150
        // ms warns, 80 ms does not.
        val terminateDuration = measureTimedValue { applicationLifetimeDef.terminate("ApplicationStopPreparing") }
        if (terminateDuration.duration > 100.milliseconds) {
            logger.warn { "AppLifetime has been terminated, took ${terminateDuration.duration}" }
        }
    }

    monitor.subscribe(ApplicationStopped) {
        setupTracing("system-exit")
        logger.info { "Received: environment.monitor(ApplicationStopped)" }
    }
    configureSentryAppLogger()

    install(ShutDownUrl.ApplicationCallPlugin) {
        shutDownUrl = "/ktor/application/shutdown"
        // The supplier terminates the shared lifetime before returning exit code 0 to the plugin.
        exitCodeSupplier = {
            applicationLifetimeDef.terminate("App Lifetime terminated: ShutDownUrl")
            logger.warn { "App Lifetime terminated: ShutDownUrl" }

            0
        }
    }
    // to generate response for HEAD requests based on the response for corresponding GET requests
    install(AutoHeadResponse)

    // Enable demands log
    install(CallLogging) {
        level = Level.DEBUG
        // This places each call's id into the logging MDC under the key call-id.
        callIdMdc("call-id")
        defaultCallLoggingConfig()
    }

    // An incoming X-Request-ID header supplies the id when present. Otherwise generateCallId
    // creates one.
    install(CallId) {
        generate { generateCallId() }

        try {
            header("X-Request-ID")
        } catch (e: Exception) {
            logger.error { "CallId was not set: ${e.message}" }
        }

    }

    install(ConditionalHeaders)
    install(DataConversion)
    install(DefaultHeaders) {
        header("X-Engine", "Ktor")
    }
    install(ForwardedHeaders)
    install(XForwardedHeaders)
    install(SentryPlugin)
}

fun setupSystemInfoMonitoring() {
    // Because this runs on LoadingExecutor, the caller returns at once. No failure in gathering
    // hardware data propagates out of the block.
    LoadingExecutor.launch {
        try {
            val si = SystemInfo()
            val hal = si.hardware

            val prop = hal.processor
            // This uses the physical core count; for example, a 4-core chip yields "<identifier
            // name>, 4 cores".
            val cpuName = prop.processorIdentifier.name + ", " + prop.physicalProcessorCount + " cores"

            logger.info {
                listOf(
                    "System Info",
                    "  CPU: $cpuName",
                    "  Mem: ${hal.memory}",
                    "  OS: ${si.operatingSystem}"
                ).joinToString(System.lineSeparator())
            }

            configureSentrySystemInfo(si)
        } catch (t: Throwable) {
            logger.debug(t) { "SystemInfo" }
        }
    }
}
