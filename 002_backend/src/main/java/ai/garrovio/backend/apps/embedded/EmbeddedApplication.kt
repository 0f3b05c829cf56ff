/*
 * Ktor entry module for the embedded backend. It starts system metric monitoring, runs the shared
 * backend install with the embedded DI module, and then adds a Plugins-phase interceptor. Requests
 * for which isSecuredEndpoint returns true continue down the pipeline, while every other request
 * is answered from the configured static root. A failure during setup is logged and the JVM exits
 * with status 1.
 */
package ai.garrovio.backend.apps.embedded

import ai.garrovio.backend.common.config.stringConfig
import ai.garrovio.backend.server.common.setupSystemInfoMonitoring
import ai.garrovio.backend.server.workspace.commonBackendInstall
import ai.garrovio.backend.server.workspace.isSecuredEndpoint
import ai.garrovio.backend.utils.respondStatic
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.uri
import kotlin.system.exitProcess

@JvmOverloads
suspend fun Application.module(testing: Boolean = false) {
    val logger = KotlinLogging.logger { }
    // Configure SystemInfoMonitor to monitor system metrics
    setupSystemInfoMonitoring()

    // Only setup runs inside this try; the interceptor body runs later per request, so its
    // exceptions are not caught here.
    try {
        commonBackendInstall(embeddedModule, true)

        // Read once at startup and captured by the interceptor closure.
        val staticRootDir = environment.stringConfig("ktor.deployment.staticRoot")
        intercept(ApplicationCallPipeline.Plugins) {
            if (isSecuredEndpoint(logger))
                return@intercept

            call.respondStatic(call.request.uri, staticRootDir)
            // Ends the pipeline so no later phase or route also handles a call already answered
            // statically.
            finish()
        }
    } catch (t: Throwable) {
        logger.error(t) { "Error in App initialization sequence" }

        // Be sure that JVM halts
        exitProcess(1)
    }
}
