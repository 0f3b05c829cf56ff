package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyDefaultRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepository
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.backend.repositories.user.action.UserActionType
import ai.garrovio.backend.repositories.user.action.UserActionsRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class MigrationServiceImpl(
  private val syncServerSentinel: SyncServerSentinel,
  private val connectorsRepositoryFS: ConnectorsRepositoryFS,
  private val connectorsRepositoryClient: ConnectorsRepository,
  private val enrichmentApiKeyRepositoryFS: EnrichmentApiKeyRepositoryFS,
  private val enrichmentApiKeyRepositoryClient: EnrichmentApiKeyRepository,
  private val enrichmentApiKeyDefaultRepository: EnrichmentApiKeyDefaultRepositoryFS,
  private val fileLinksRepositoryFS: FileLinksRepositoryFS,
  private val fileLinksRepositoryClient: FileLinksRepository,
  private val driveItemsRepositoryFS: DriveItemsRepositoryFS,
  private val driveItemsRepositoryClient: DriveItemsRepository,
  private val userTablesRepositoryFS: UserTablesRepositoryFS,
  private val userTablesRepositoryClient: UserTablesRepository,
  private val flowsRepositoryFS: FlowsRepositoryFS,
  private val flowsRepositoryClient: FlowsRepository,
  private val graphMemoryRepositoryFS: GraphMemoryRepositoryFS,
  private val graphMemoryRepositoryClient: GraphMemoryRepository,
  private val flowJobsRepositoryFS: FlowJobsRepositoryFS,
  private val flowJobsRepositoryClient: FlowJobsRepository,
  private val jobRunsRepositoryFS: JobRunsRepositoryFS,
  private val jobRunsRepositoryClient: JobRunsRepository,
  private val jobRunTablesRepositoryFS: JobRunTablesRepositoryFS,
  private val jobRunTablesRepositoryClient: JobRunTablesRepository,
  private val reportsRepositoryFS: ReportsRepositoryFS,
  private val reportsRepositoryClient: ReportsRepository,
  private val userActionsRepository: UserActionsRepository,
) : MigrationService {
  companion object {
    private val logger = KotlinLogging.logger { }
  }

  // creates the scope that is used to write user actions in the database in the background
  private val clientCoroutine: CoroutineScope = buildAppDefaultCoroutineScope(
    tag = "MigrationService",
    loggerTag = logger,
    dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    onCancel = { logger.info { "MigrationService client coroutine has been stopped" } },
  )

  private val bigGroupSize = 1000
  private val smallGroupSize = 33

  private fun log(message: String) {
    logger.info { message }
    clientCoroutine.launch {
      userActionsRepository.createAction(
        type = UserActionType.MigrationStep,
        message = message,
      )
    }
  }

  private fun log(kClass: KClass<*>, localId: Any?, result: Any?) {
    log("${kClass.java.simpleName}: $localId -> $result")
  }

  private fun logError(kClass: KClass<*>, localId: Any?, e: Throwable) {
    val message = "${kClass.java.simpleName}: $localId -> ${e.message}"
    logger.error { message }
    clientCoroutine.launch {
      userActionsRepository.createAction(
        type = UserActionType.MigrationError,
        message = message,
      )
    }
  }

  private fun logError(kClass: KClass<*>, e: Throwable) {
    val message = "${kClass.java.simpleName}: ${e.message}"
    logger.error { message }
    clientCoroutine.launch {
      userActionsRepository.createAction(
        type = UserActionType.MigrationError,
        message = message,
      )
    }
  }

  override suspend fun isMigrationRequired(): Boolean {
    // if the `SyncServer` is not active, we skip
    val isSyncServerActive = syncServerSentinel.isSyncServerActive()
    if (!isSyncServerActive) return false

    // if the `MigrationDone` action is found in the DB, we skip
    val actions = userActionsRepository.getActions(type = UserActionType.MigrationDone)
    if (actions.isNotEmpty()) return false

    return true
  }
}
