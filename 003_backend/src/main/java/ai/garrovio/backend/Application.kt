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

@Deprecated(message = "Use ai.garrovio.backend.server.common.KTOR_API_KEY_NAME")
const val KTOR_API_KEY_NAME = "xApiKey"

@Deprecated(message = "Use ai.garrovio.backend.server.common.applicationLifetimeDef")
val applicationLifetimeDef: ApplicationLifetime get() = ai.garrovio.backend.server.common.applicationLifetimeDef

@Deprecated(message = "Use ai.garrovio.backend.server.common.versionInfo")
val versionInfo: VersionInfo get() = ai.garrovio.backend.server.common.versionInfo

@Deprecated(message = "Use ai.garrovio.backend.server.common.module")
fun Application.module() = ai.garrovio.backend.server.common.module(this)

@Deprecated(message = "Use ai.garrovio.backend.server.common.baseKtorServerModule")
fun Application.baseKtorServerModule() = ai.garrovio.backend.server.common.baseKtorServerModule(this)

@Deprecated(message = "Use ai.garrovio.backend.server.common.setupSystemInfoMonitoring")
fun setupSystemInfoMonitoring() = ai.garrovio.backend.server.common.setupSystemInfoMonitoring()

@Deprecated(message = "Use ai.garrovio.backend.server.workspace.setupAuth")
fun Application.setupAuth() = ai.garrovio.backend.server.workspace.setupAuth(this)

@Deprecated(message = "Use ai.garrovio.backend.server.workspace.isSecuredEndpoint")
fun PipelineContext<Unit, PipelineCall>.isSecuredEndpoint(
    logger: KLogger,
) = ai.garrovio.backend.server.workspace.isSecuredEndpoint(this, logger)

@Deprecated(message = "Use ai.garrovio.backend.server.workspace.commonBackendInstall")
suspend fun Application.commonBackendInstall(
    platformSpecificDi: DI.Module,
    tryToLogin: Boolean = false,
) = ai.garrovio.backend.server.workspace.commonBackendInstall(this, platformSpecificDi, tryToLogin)

@Deprecated(message = "Use ai.garrovio.backend.server.workspace.commonAppInstall")
suspend fun Application.commonAppInstall(
    platformSpecificDi: DI.Module,
): Triple<DI, InitResult, ApplicationPaths> = ai.garrovio.backend.server.workspace.commonAppInstall(this, platformSpecificDi)
