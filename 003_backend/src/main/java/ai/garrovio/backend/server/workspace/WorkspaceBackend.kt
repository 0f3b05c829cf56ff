/*
 * Starts the shared backend for a Ktor application. Embedded connector mode starts Postgres and
 * loads the Snowflake driver in the background, and Postgres is closed when the application
 * lifetime ends. Prompts, onboarding and enrichment-provider files are then populated on
 * background jobs while the DI container is built and the repositories are initialised.
 * commonAppInstall joins every population job, including the UDF job, before returning, so example
 * data, routing and the optional login that follow start only after that loading has finished.
 */
package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.api.installGarrovioRouting
import ai.garrovio.backend.config.asConnectorConfig
import ai.garrovio.backend.db.postgresql.embedded.closePostgres
import ai.garrovio.backend.db.postgresql.embedded.runPostgresAndGetPort
import ai.garrovio.backend.dimodules.GarrovioDI
import ai.garrovio.backend.exampleData.instantiateAppDirectoriesAndConfig
import ai.garrovio.backend.exampleData.populateData
import ai.garrovio.backend.exampleData.populateOnboarding
import ai.garrovio.backend.exampleData.populatePrompts
import ai.garrovio.backend.exampleData.enrichment.populateEnrichmentProvidersInFiles
import ai.garrovio.backend.repositories.jobrun.InitResult
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.migration.converter.LocalRepositoryMigrationTool
import ai.garrovio.backend.server.common.LoadingExecutor
import ai.garrovio.backend.server.common.applicationLifetimeDef
import ai.garrovio.backend.utils.ApplicationPaths
import ai.garrovio.sentinel.services.sync.userIsAuthorizedCheck
import ai.garrovio.tools.lifetime.onTermination
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.Application
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import net.snowflake.client.jdbc.SnowflakeDriver
import org.kodein.di.DI
import org.kodein.di.instance
import org.kodein.di.instanceOrNull

internal val logger = KotlinLogging.logger {}

suspend fun Application.commonBackendInstall(
    platformSpecificDi: DI.Module,
    tryToLogin: Boolean = false
) {
    // Clears the shared authorization flag before any install step runs.
    userIsAuthorizedCheck.set(false)
    val (di, initResult, applicationPaths) = commonAppInstall(platformSpecificDi)
    // initResult comes from repository initialisation, so example data is populated with the
    // migration outcome known.
    populateData(applicationPaths.exampleDataPath, initResult, di)

    installGarrovioRouting(di)
    // With login requested, the login attempt is queued as the last loading job; otherwise the
    // loading scope is closed here instead.
    if (tryToLogin) {
        tryToLoginWithSavedCredentials(di)
    } else {
        LoadingExecutor.closeLoadingCoroutineScope()
    }
}

private fun tryToLoginWithSavedCredentials(di: DI): Unit {
    LoadingExecutor.launchLast(body = WorkspaceBackendTryToLoginWithSavedCredentialsJClosure(di))
}

suspend fun Application.commonAppInstall(platformSpecificDi: DI.Module): Triple<DI, InitResult, ApplicationPaths> {
    logger.info { "Start app configuration" }
    // Only embedded connector configs start a local database; these two launches are not joined,
    // so they run alongside the rest of startup.
    if (environment.asConnectorConfig().isEmbedded) {
        LoadingExecutor.launch { runPostgresAndGetPort() }
        LoadingExecutor.launch { SnowflakeDriver() }
        applicationLifetimeDef.lifetime.onTermination { closePostgres() }
    }
    val applicationPaths = instantiateAppDirectoriesAndConfig()
    logger.info { "App directories were instantiated" }

    // Started before buildDi so that file population overlaps DI construction and repository
    // initialisation.
    val (promptsJob, onboardingJob, enrichmentProvidersJob) = populateDataByConfigFiles(applicationPaths)
    val (di, initResult) = buildDi(applicationPaths, platformSpecificDi)
    logger.info { "Common App DI was instantiated" }

    // Needs the built DI, so it can only start after buildDi; all four joins must finish before
    // the DI is handed out.
    val populateUDFJob: Job = populateUserUDF(di)
    promptsJob.join()
    onboardingJob.join()
    enrichmentProvidersJob.join()
    populateUDFJob.join()
    return Triple(di, initResult, applicationPaths)
}

private fun populateUserUDF(di: DI): Job {
    logger.info { "Populate UDF job is starting" }
    // ATOMIC start means the job cannot be cancelled before it begins running, so the later join
    // waits on a job that has actually started.
    val udfJob = LoadingExecutor.launch(CoroutineStart.ATOMIC, WorkspaceBackendPopulateUserUDFUdfJobClosure(di))
    return udfJob
}

private fun populateDataByConfigFiles(applicationPaths: ApplicationPaths): Triple<Job, Job, Job> {
    logger.info { "Populate app data jobs are starting" }
    // The three jobs write to separate paths from applicationPaths and do not wait on each other.
    val enrichmentProvidersJob = LoadingExecutor.launch(start = CoroutineStart.ATOMIC) {
        populateEnrichmentProvidersInFiles(applicationPaths.enrichmentProvidersPath)
        logger.info { "Populate enrichmentProviders job was complete" }
    }
    val promptsJob = LoadingExecutor.launch(start = CoroutineStart.ATOMIC) {
        populatePrompts(applicationPaths.promptsPath)
        logger.info { "Populate prompt job was complete" }
    }
    val onboardingJob = LoadingExecutor.launch(start = CoroutineStart.ATOMIC) {
        populateOnboarding(applicationPaths.onboardingPath)
        logger.info { "Populate onboarding job was complete" }
    }
    return Triple(promptsJob, onboardingJob, enrichmentProvidersJob)
}

private suspend fun instantiateRepositories(
    di: DI,
): InitResult {
    val tableManager: TableManager by di.instance()

    // Without a migration tool (or when it reports nothing) the repositories count as initialised
    val localRepositoryMigrationTool: LocalRepositoryMigrationTool? by di.instanceOrNull()
    // A non-null tool's init() decides the result, which both initDB and the caller receive.
    val initResult = localRepositoryMigrationTool?.let { it.init() } ?: InitResult.Ok

    // Runs before finishStates and the background jobs below, which therefore see tables set up
    // for this initResult.
    tableManager.initDB(initResult)

    val stateRepository: JobRunsRepositoryFS? by di.instanceOrNull()
    // Skipped when no file-based job-run repository is bound.
    stateRepository?.finishStates()

    // These two jobs are not joined here, so they can still be running after initResult is
    // returned.
    LoadingExecutor.launch(CoroutineStart.ATOMIC, WorkspaceBackendInstantiateRepositoriesClosure2(lazy { tableManager }))
    LoadingExecutor.launch(CoroutineStart.ATOMIC, WorkspaceBackendInstantiateRepositoriesClosure3(di))
    return initResult
}

suspend fun Application.buildDi(applicationPaths: ApplicationPaths, platformSpecificDi: DI.Module): Pair<DI, InitResult> {
    // The container is tied to the application lifetime and receives the platform-specific module
    // alongside the common configuration.
    val garrovioDI = GarrovioDI(applicationLifetimeDef.lifetime,
        applicationPaths, developmentMode, environment, platformSpecificDi)
    val di = garrovioDI.di
    val initResult: InitResult = instantiateRepositories(di)
    return (di to initResult)
}
