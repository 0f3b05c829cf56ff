/*
 * Keeps old top-level entry points in the root package working by forwarding each one, unchanged,
 * to its replacement in server.common or server.workspace. Every declaration here is deprecated
 * and has no logic of its own. The import aliases keep each forwarding target distinct from the
 * wrapper of the same name declared here. The properties use getters, so each read reaches the
 * common package's current value.
 */
package ai.garrovio.backend

import ai.garrovio.backend.repositories.jobrun.InitResult
import ai.garrovio.backend.server.common.ApplicationLifetime
import ai.garrovio.backend.server.common.VersionInfo
import ai.garrovio.backend.utils.ApplicationPaths
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.server.application.Application
import io.ktor.server.application.PipelineCall
import io.ktor.util.pipeline.PipelineContext
import org.kodein.di.DI
import ai.garrovio.backend.server.common.module as commonModule
import ai.garrovio.backend.server.common.baseKtorServerModule as commonBaseKtorServerModule
import ai.garrovio.backend.server.workspace.setupAuth as workspaceSetupAuth
import ai.garrovio.backend.server.workspace.isSecuredEndpoint as workspaceIsSecuredEndpoint
import ai.garrovio.backend.server.workspace.commonBackendInstall as workspaceCommonBackendInstall
import ai.garrovio.backend.server.workspace.commonAppInstall as workspaceCommonAppInstall

/**
 * This is its own literal rather than a forward, because a const val must hold a compile-time
 * constant; it will not follow a change to the replacement's value.
 */
@Deprecated(message = "Use ai.garrovio.backend.server.common.KTOR_API_KEY_NAME")
const val KTOR_API_KEY_NAME = "xApiKey"

@Deprecated(message = "Use ai.garrovio.backend.server.common.applicationLifetimeDef")
val applicationLifetimeDef: ApplicationLifetime get() = ai.garrovio.backend.server.common.applicationLifetimeDef

@Deprecated(message = "Use ai.garrovio.backend.server.common.versionInfo")
val versionInfo: VersionInfo get() = ai.garrovio.backend.server.common.versionInfo

@Deprecated(message = "Use ai.garrovio.backend.server.common.module")
fun Application.module() = commonModule()

@Deprecated(message = "Use ai.garrovio.backend.server.common.baseKtorServerModule")
fun Application.baseKtorServerModule() = commonBaseKtorServerModule()

@Deprecated(message = "Use ai.garrovio.backend.server.common.setupSystemInfoMonitoring")
fun setupSystemInfoMonitoring() = ai.garrovio.backend.server.common.setupSystemInfoMonitoring()

@Deprecated(message = "Use ai.garrovio.backend.server.workspace.setupAuth")
fun Application.setupAuth() = workspaceSetupAuth()

/**
 * Works only inside a pipeline interceptor, because that supplies the receiver; the logger is
 * passed straight through.
 */
@Deprecated(message = "Use ai.garrovio.backend.server.workspace.isSecuredEndpoint")
fun PipelineContext<Unit, PipelineCall>.isSecuredEndpoint(
    logger: KLogger,
) = workspaceIsSecuredEndpoint(logger)

/**
 * The default of false is fixed here, so callers that omit tryToLogin get false whatever default
 * the target declares.
 */
@Deprecated(message = "Use ai.garrovio.backend.server.workspace.commonBackendInstall")
suspend fun Application.commonBackendInstall(
    platformSpecificDi: DI.Module,
    tryToLogin: Boolean = false,
) = workspaceCommonBackendInstall(platformSpecificDi, tryToLogin)

/**
 * Passes on the target's DI container, init result and paths as one Triple, without changing them.
 */
@Deprecated(message = "Use ai.garrovio.backend.server.workspace.commonAppInstall")
suspend fun Application.commonAppInstall(
    platformSpecificDi: DI.Module,
): Triple<DI, InitResult, ApplicationPaths> = workspaceCommonAppInstall(platformSpecificDi)
