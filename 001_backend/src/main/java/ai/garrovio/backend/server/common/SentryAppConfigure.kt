/*
 * Sets up Sentry error reporting for the Ktor backend: it tags events with host hardware and OS
 * details, starts the SDK with release, environment and tracing settings from config, adds app
 * version tags, and attaches the current user. The two configuration functions return early when
 * Sentry.isEnabled() is false. Tags set through configureScope apply to events sent after they are
 * set.
 */
package ai.garrovio.backend.server.common

import ai.garrovio.backend.common.config.stringConfig
import ai.garrovio.backend.config.GarrovioEnvironment
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.types.api.auth.domain.UserInfo
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.Application
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User
import oshi.SystemInfo

private val logger = KotlinLogging.logger { }

fun configureSentrySystemInfo(si: SystemInfo) {
    if (!Sentry.isEnabled()) return
    val hardware = si.hardware
    val processor = hardware.processor
    val operatingSystem = si.operatingSystem
    val cpu =
        "${processor.processorIdentifier.name}, ${processor.physicalProcessorCount} cores"

    Sentry.configureScope { scope ->
        scope.setTag("os.name", operatingSystem.family)
        scope.setTag("os.version", operatingSystem.versionInfo.version)
        scope.setTag("os.full", operatingSystem.toString())

        scope.setTag("hardware.cpu", cpu)
        scope.setTag("hardware.memory", hardware.memory.toString())
        scope.setTag("os.hostname", operatingSystem.networkParams.hostName)

        scope.setTag("channel", GarrovioEnvironment.appChannel().toString())
    }
}

fun Application.configureSentryAppLogger() {
    logger.info { "Sentry enabled: ${Sentry.isEnabled()}" }
    if (!Sentry.isEnabled()) return

    SentryReporter.initializeSentry { options ->
        options.release = "${versionInfo.appName}-${versionInfo.distributionType}@${versionInfo.appVersion}"
        options.dsn = GarrovioEnvironment.sentryBackendDsn()
        options.environment = "${GarrovioEnvironment.appChannel().toString()}"
        options.setDiagnosticLevel(SentryLevel.INFO)
        // OPTIONS requests are left out of tracing.
        options.isTraceOptionsRequests = false
        options.tracesSampleRate = environment.stringConfig("sentry.tracesSampleRate", "0.6").toDouble()
    }

    Sentry.configureScope { scope ->
        scope.setTag("app.name", versionInfo.appName)
        scope.setTag("app.version", versionInfo.appVersion)
        scope.setTag("app.distributionType", versionInfo.distributionType)
        // The app.url tag is added only for the Cloud distribution, matched without regard to
        // case. When the config key is missing, the default URL is used.
        if (versionInfo.distributionType.equals("Cloud", ignoreCase = true)) {
            scope.setTag("app.url", environment.stringConfig("auth.appUrl", "https://app.sample.example"))
        }
    }
}

/**
 * Copies the email, id and name into a Sentry User and sets it, so events reported afterwards
 * carry them. Unlike the functions above, this one does not check isEnabled.
 */
fun setSentryUser(userInfo: UserInfo) {
    val user = User().apply {
        email = userInfo.email
        id = userInfo.userId
        username = userInfo.name
    }
    Sentry.setUser(user)
}
