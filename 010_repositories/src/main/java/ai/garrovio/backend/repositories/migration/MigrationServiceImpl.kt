/*
 * Copies every kind of locally stored record (connectors, API keys, file links, drive items, user
 * tables, flows with their jobs and runs, graph memories and reports) into the client-side
 * repositories, rewriting references from local ids to the ids the client side assigns.
 * runMigration calls the steps in dependency order, and each step returns an old-to-new id map
 * that later steps use to rewrite foreign keys. Most steps go through the generic migrate helper,
 * which chunks items, reports progress and logs per-item results. A failing chunk or flow is
 * logged and dropped rather than aborting the run. Every step and error is also recorded as a user
 * action in the background, and a final MigrationDone action stops the migration from running
 * again.
 */
package ai.garrovio.backend.repositories.migration

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.backend.common.tools.runOperation
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.backend.repositories.datasource.filelinks.asSyncFileLinkInfo
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDefaultEntity
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.types.api.Info
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.FileLinkId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.GraphMemoryId
import ai.garrovio.types.identifiers.ReportId
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.Flow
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

/**
 * Holds one file-system source and one client target per record type, plus the user-actions
 * repository that both gates the migration and receives its log entries.
 */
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
    /**
     * Shared by all instances and also handed to the background scope, so scope cancellation and
     * migration steps log to the same logger.
     */
    private val logger = KotlinLogging.logger { }
  }

  // creates the scope that is used to write user actions in the database in the background
  private val clientCoroutine: CoroutineScope = buildAppDefaultCoroutineScope(
    name = "MigrationService",
    logger = logger,
    dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    onCancel = { logger.info { "MigrationService client coroutine has been stopped" } },
  )

  // Chunk size for the connector, API key, user table, report and graph memory steps.
  private val bigGroupSize = 1000
  // Chunk size for the file-link and drive-item steps, so a failing chunk there loses at most 33
  // id mappings.
  private val smallGroupSize = 33

  // Writes the message to the log at once, then persists it as a MigrationStep action on the
  // background scope; the migration does not wait for that write to finish.
  private fun log(message: String) {
    logger.info { message }
    // Fire-and-forget: a failure here stays inside clientCoroutine and does not reach the
    // migration step that logged.
    clientCoroutine.launch {
      userActionsRepository.createAction(
        type = UserActionType.MigrationStep,
        message = message,
      )
    }
  }

  // Produces entries such as "ConnectorMeta: oldId -> newId", using the runtime class name of the
  // migrated item.
  private fun log(kClass: KClass<*>, localId: Any?, result: Any?) {
    log("${kClass.java.simpleName}: $localId -> $result")
  }

  // Same background recording as log, but as a MigrationError action that carries the local id of
  // the failed item and the exception message.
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

  // Used when a whole chunk fails, so no single local id is known and only the class name and
  // message are recorded.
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

  // True only when a sync server is active and no MigrationDone action has been stored yet.
  override suspend fun isMigrationRequired(): Boolean {
    // if the `SyncServer` is not active, we skip
    val isSyncServerActive = syncServerSentinel.isSyncServerActive()
    // Without a sync server there is no client target, so the migration is never required.
    if (!isSyncServerActive) return false

    // if the `MigrationDone` action is found in the DB, we skip
    val actions = userActionsRepository.getActions(type = UserActionType.MigrationDone)
    // One MigrationDone action, of any age, is enough to treat the migration as finished.
    if (actions.isNotEmpty()) return false

    return true
  }

  // Repeats the checks of isMigrationRequired so that a direct call with no sync server or a
  // finished migration returns "Done" at once without touching any repository.
  override fun runMigration(): Flow<OperationState<String>> = runOperation { updateProgress ->
    val hasSyncServer = syncServerSentinel.isSyncServerActive()
    if (!hasSyncServer) {
      logger.warn { "There is no sync server" }
      return@runOperation "Done"
    }

    val alreadyDone = userActionsRepository.getActions(UserActionType.MigrationDone).isNotEmpty()
    if (alreadyDone) {
      logger.warn { "Migration already done" }
      return@runOperation "Done"
    }

    logger.info { "Migration started" }
    // Recorded before any step runs, so a run that stops early leaves a MigrationStart without a
    // matching MigrationDone.
    userActionsRepository.createAction(UserActionType.MigrationStart)

    // Connectors go first because user tables, flows and job run tables all rewrite their
    // connector ids through this map.
    val connectorIdMap = migrateConnectors(1, 8, updateProgress)

    migrateEnrichmentApiKey(8, 10, updateProgress)
    val fileLinkIdMap = migrateFileLinks(10, 20, updateProgress)
    // Seeded with empty-to-empty so that a data image with the empty id maps to itself. The map is
    // filled by migrateDriveItems and then read and extended while flow nodes are converted.
    val dataImageIdMap = mutableMapOf(DataImageId.emptyDataImageId to DataImageId.emptyDataImageId)
    // Needs fileLinkIdMap, so it has to run after migrateFileLinks; it also fills dataImageIdMap
    // as a side effect.
    val driveItemIdMap = migrateDriveItems(fileLinkIdMap, dataImageIdMap, 25, 30, updateProgress)
    migrateUserTables(connectorIdMap, 30, 40, updateProgress)
    // Uses every earlier map; its returned flow map is the only input the later graph-memory and
    // report steps need.
    val flowIdMap = migrateFlowAndJobs(connectorIdMap, fileLinkIdMap, dataImageIdMap, driveItemIdMap, 40, 80, updateProgress)
    migrateGraphMemories(flowIdMap, 80, 90, updateProgress)
    migrateReports(flowIdMap, 90, 99, updateProgress)

    // Steps catch and log their own chunk or flow failures, so this point is reached even when
    // some items were not migrated.
    updateProgress(99)
    logger.info { "Migration done" }
    // Once this action exists, both isMigrationRequired and runMigration treat the migration as
    // finished.
    userActionsRepository.createAction(UserActionType.MigrationDone)
    updateProgress(100)
    // Runs after MigrationDone is stored and after progress reaches 100.
    connectorsRepositoryClient.invalidate()
    "Done"
  }

  // Migrates the items of a local repository in chunks, reports progress and collects the id mappings.
  private suspend fun <ID : Any, ITEM : Info<ID>> migrate(
    start: Int,
    end: Int,
    sourceRepository: IdRepository<ID, ITEM>,
    chunkSize: Int,
    updateProgress: suspend (value: Int) -> Unit,
    action: suspend (items: List<ITEM>) -> Map<ID, ID>
  ): Map<ID, ID> {
    // initialize progress for this step
    updateProgress(start)

    // Loads the whole source at once; chunking applies only to the client calls.
    val items = sourceRepository.getAll()
    // With no items there is nothing to chunk, and this return also keeps samples above zero for
    // the division below.
    if (items.isEmpty()) return emptyMap()

    // The class name for logging comes from the first item, so every entry in this step carries
    // that item's runtime class name.
    val kClass = items.first()::class
    val list = items.chunked(chunkSize)
    val samples = list.size
    // Progress moves by chunk index. Example with start=10, end=20 and 100 items in chunks of 33
    // (4 chunks): the values reported are 10, 12, 15 and 17 from integer division, and end itself
    // is never reported here.
    return list.mapIndexedNotNull { index, items ->
      updateProgress(start + (end - start) * index / samples)
      // Any Exception from the action drops the whole chunk: its ids are missing from the returned
      // map, so later steps that look them up will fail or fall back for those items.
      try {
        val items = action(items)
        items.map { (oldId, newId) ->
          log(kClass, oldId, newId)
          oldId to newId
        }
      } catch (e: Exception) {
        // Returning null lets mapIndexedNotNull skip the chunk while the remaining chunks still
        // run.
        logError(kClass, e)
        null
      }
    }.flatten().toMap()
  }

  // Copies connectors from the file-system repository into the client repository, returning old-to-new ids.
  internal suspend fun migrateConnectors(
    start: Int,
    end: Int,
    updateProgress: suspend (progress: Int) -> Unit
  ): Map<ConnectorId, ConnectorId> {
    // Connectors need no id rewriting, so each chunk is passed straight to the client, which
    // returns the old-to-new id pairs.
    return migrate(start, end, connectorsRepositoryFS, bigGroupSize, updateProgress) { items: List<ConnectorMeta> ->
      connectorsRepositoryClient.createItems(items)
    }
  }

  // Migrates the API keys, then marks their migrated copies as defaults, returning the key id map.
  internal suspend fun migrateEnrichmentApiKey(
    start: Int,
    end: Int,
    updateProgress: suspend (Int) -> Unit
  ): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {
    // mapKeys holds only keys whose chunk succeeded; the defaults loop below depends on it.
    val mapKeys = migrate(
      start = start,
      end = end,
      sourceRepository = enrichmentApiKeyRepositoryFS,
      chunkSize = bigGroupSize,
      updateProgress = updateProgress,
      action = MigrationServiceImplMigrateEnrichmentApiKeyMapClosure(enrichmentApiKeyRepositoryClient),
    )
    // Now also update defaults
    enrichmentApiKeyDefaultRepository.getDefaults().forEach { (_, apiKeyId) ->
      val apiKeyFile = enrichmentApiKeyRepositoryFS.get(apiKeyId)
      // Finding a default key that is missing from mapKeys, for example because its chunk failed,
      // throws outside migrate's catch, so the exception leaves this step.
      val newId = mapKeys[apiKeyFile.id]
        ?: throw IllegalArgumentException("Api key '$apiKeyFile' not found in migrated map")
      val mapped = apiKeyFile.copy(id = newId)
      // Repeats the name and key of the local record under the new id, with makeItDefault set so
      // the client side marks that key as a default.
      enrichmentApiKeyRepositoryClient.update(
        id = mapped.id,
        name = mapped.name,
        key = mapped.key,
        makeItDefault = true,
      )
      log("${EnrichmentApiKeyDefaultEntity::class.java.simpleName}: ${mapped.id.id}")
    }
    return mapKeys
  }

  // File links are first created remotely in their sync form, then local files are uploaded under
  // the remote ids.
  internal suspend fun migrateFileLinks(
    start: Int,
    end: Int,
    updateProgress: suspend (Int) -> Unit
  ): Map<FileLinkId, FileLinkId> {
    // The action returns mapRemoteIds unchanged, so a link stays in the map even when its file
    // upload failed.
    return migrate(
      start = start,
      end = end,
      sourceRepository = fileLinksRepositoryFS,
      chunkSize = smallGroupSize,
      updateProgress = updateProgress,
      action = { fileLinks ->
        val mapFileLinks: Map<FileLinkId, FileLinkInfo> =
          fileLinks.associateBy { it.id }
        val mapRemoteIds = fileLinksRepositoryClient.createItems(
          fileLinks.map { it.asSyncFileLinkInfo },
        )
        mapRemoteIds.forEach { (localId: FileLinkId, remoteId: FileLinkId) ->
          val localFile = mapFileLinks[localId] as? LocalFileLinkInfo ?: return@forEach
          // Only LocalFileLinkInfo entries have a file to upload; other link kinds were skipped by
          // the safe cast above.
          val localFileWithNewId: LocalFileLinkInfo = localFile.withId(newId = remoteId.id)
          // A missing local file is reported as a failed upload instead of aborting the batch
          val uploadResult = try {
            fileLinksRepositoryClient.uploadFile(localFileWithNewId)
          } catch (e: FileNotFoundException) {
            Result.failure(e)
          }
          // A failed upload is logged under the local id, and the loop moves on to the next link.
          uploadResult
            .onFailure { throwable -> logError(LocalFileLinkInfo::class, localId, throwable) }
        }

        mapRemoteIds
      }
    )
  }

  // Creates remote drive items that point to the remote file links, recording local-to-remote data
  // image ids in the shared dataImageIdMap.
  internal suspend fun migrateDriveItems(
    fileLinkIdMap: Map<FileLinkId, FileLinkId>,
    dataImageIdMap: MutableMap<DataImageId, DataImageId>,
    start: Int,
    end: Int,
    updateProgress: suspend (Int)->Unit
  ): Map<DriveItemId, DriveItemId> {
    return migrate(
      start,
      end,
      driveItemsRepositoryFS,
      smallGroupSize,
      updateProgress
    ) { driveItems ->
      // map drive_item_id => local data_image_id
      val driveItemIdToDataImage = driveItems.map { it.id to it.dataImage.id }.toMap()
      // Every drive item is expected to hold a FileDataImage. A cast failure or a missing file
      // link mapping throws and makes migrate drop the whole chunk.
      val itemsToCreate = driveItems.map { driveItem ->
        val dataImage = driveItem.dataImage as FileDataImage
        val fileLinkId = fileLinkIdMap[dataImage.fileLink.id] ?: throw
        IllegalArgumentException("There is no remote id for file link ${dataImage.fileLink.id} in drive item ${driveItem.id.id}")
        // The data image id is set to empty so the client assigns a new one, and the file link is
        // replaced by a copy that carries the remote id.
        driveItem.copy(
          dataImage = dataImage.copy(
            id = DataImageId.emptyDataImageId,
            fileLink = dataImage.fileLink.withId(fileLinkId.id) as FileLinkInfo
          )
        )
      }
      // Each result entry pairs the local drive item id with both new ids, the drive item id and
      // the data image id.
      val result = driveItemsRepositoryClient.createItems(itemsToCreate)
      // records the remote data image ids while mapping the drive item ids
      result.map { (driveItemId, dataImageRemoteId) ->
        val dataImageId = driveItemIdToDataImage[driveItemId] ?: throw IllegalArgumentException("DataImageId not found for $driveItemId")
        // Filled before flows are migrated, so convertFileDataImage can reuse these remote data
        // images instead of creating duplicates.
        dataImageIdMap[dataImageId] = dataImageRemoteId.dataImageId
        driveItemId to dataImageRemoteId.driveItemId
      }.toMap()
    }
  }

  // Rewrites each user table's connector id through connectorIdMap and creates the tables in
  // chunks.
  internal suspend fun migrateUserTables(
    connectorIdMap: Map<ConnectorId, ConnectorId>,
    start: Int,
    end: Int,
    updateProgress: suspend (Int)->Unit
  ): Map<UserTableId, UserTableId> {
    return migrate(
      start,
      end,
      userTablesRepositoryFS,
      bigGroupSize,
      updateProgress
    ) { userTables ->
      val itemsToCreate = userTables.map { userTable ->
        // Built-in connectors keep the same id on both sides.
        val builtIn = userTable.connectorId.takeIf { it == ConnectorId.localFileConnectorId || it == ConnectorId.tabulaDriveConnectorId }
        // Lookup order is the migrated connector, then the unchanged built-in id, then
        // ConnectorId.empty; for example, a table whose non-built-in connector failed to migrate
        // ends up with ConnectorId.empty.
        userTable.copy(connectorId = connectorIdMap[userTable.connectorId] ?: builtIn ?: ConnectorId.empty)
      }
      userTablesRepositoryClient.createItems(itemsToCreate)
    }
  }

  // Reports must point to migrated flows; one unmapped flow id throws and drops that report's
  // whole chunk of up to 1000.
  internal suspend fun migrateReports(
    flowIdMap: Map<FlowId, FlowId>,
    start: Int,
    end: Int,
    updateProgress: suspend (Int)->Unit
  ): Map<ReportId, ReportId> {
    return migrate(
      start,
      end,
      reportsRepositoryFS,
      bigGroupSize,
      updateProgress
    ) { reports ->
      val itemsToCreate = reports.map { report ->
        report.copy(flowId = flowIdMap[report.flowId] ?: throw
        IllegalArgumentException("There is no remote id for flow ${report.flowId} in report ${report.id.id}")
        )
      }
      // Returns the client's old-to-new report id pairs for this chunk.
      reportsRepositoryClient.createItems(itemsToCreate)
    }
  }

  // Same pattern as migrateReports: each graph memory's flow id must be in flowIdMap, or its chunk
  // is dropped.
  internal suspend fun migrateGraphMemories(
    flowIdMap: Map<FlowId, FlowId>,
    start: Int,
    end: Int,
    updateProgress: suspend (Int)->Unit
  ): Map<GraphMemoryId, GraphMemoryId> {
    return migrate(
      start,
      end,
      graphMemoryRepositoryFS,
      bigGroupSize,
      updateProgress
    ) { graphMemories: List<GraphMemory> ->
      val itemsToCreate = graphMemories.map { graphMemory ->
        graphMemory.copy(flowId = flowIdMap[graphMemory.flowId] ?: throw
        IllegalArgumentException("There is no remote id for flow ${graphMemory.flowId} in graph memory ${graphMemory.id.id}")
        )
      }
      // Returns the client's old-to-new graph memory id pairs for this chunk.
      graphMemoryRepositoryClient.createItems(itemsToCreate)
    }
  }

  // Migrates flows one at a time rather than through migrate, because each flow carries its
  // versions, its optional job and its job runs, and these have to be created together.
  internal suspend fun migrateFlowAndJobs(
    connectorIdMapInt: Map<ConnectorId, ConnectorId>,
    fileLinkIdMap: Map<FileLinkId, FileLinkId>,
    dataImageIdMap: MutableMap<DataImageId, DataImageId>,
    driveItemIdMap: Map<DriveItemId, DriveItemId>,
    start: Int,
    end: Int,
    updateProgress: suspend (Int) -> Unit
  ): Map<FlowId, FlowId> {
    // Built-in connectors keep the same id on both sides.
    val connectorIdMap = connectorIdMapInt + mapOf(
      ConnectorId.empty to ConnectorId.empty,
      ConnectorId.localFileConnectorId to ConnectorId.localFileConnectorId,
      ConnectorId.tabulaDriveConnectorId to ConnectorId.tabulaDriveConnectorId,
    )
    // An empty list never enters mapIndexed, so the division by size below cannot hit zero.
    return flowsRepositoryFS.getAll().let { localItems ->
      val size = localItems.size
      // Progress moves once per flow; for example, with start=40, end=80 and 8 flows, flow 3
      // reports 40 + 40*3/8 = 55.
      localItems.mapIndexed { partIdx, localItem ->
        updateProgress(start + (end - start) * partIdx / size)
        val localFlowId = localItem.flowId
        try {
          // A flow without a job still migrates its current version; the job step below is then
          // skipped.
          val localFlowJob = flowJobsRepositoryFS.getByFlowOrNull(localFlowId)
          // first is the map of every version needed (the current one plus those used by the kept
          // runs); second is the list of runs to migrate.
          val localJobRuns = getLocalJobRuns(localItem, localFlowJob)
          val localFlowVersions = getLocalFlowVersions(
            localJobRuns.first,
            connectorIdMap,
            fileLinkIdMap,
            dataImageIdMap,
            driveItemIdMap
          )
          // The client returns the remote flow id and a local-to-remote version map, which the job
          // runs need to point at their remote versions.
          val (remoteFlowId, localToRemoteFlowIdMap) = flowsRepositoryClient.createItems(localFlowVersions)
          log(FlowInfo::class, localFlowId, remoteFlowId)
          // Runs only after the flow exists remotely, since the remote job is created under
          // remoteFlowId.
          localFlowJob?.let {
            migrateFlowJob(
              remoteFlowId,
              it,
              localJobRuns.second,
              localToRemoteFlowIdMap,
              connectorIdMap,
            )
          }
          Pair(localFlowId, remoteFlowId)
        } catch (e: Exception) {
          // A failure anywhere for this flow, job or runs included, leaves the flow out of the
          // result, so its graph memories and reports fail the lookup later.
          logError(FlowInfo::class, localFlowId, e)
          null
        }
      }
    }.filterNotNull().toMap()
  }

  // Copies a local flow job and its job runs (states, logs, SQL, destinations and tables) to the remote side.
  private suspend fun migrateFlowJob(
    remoteFlowId: FlowId,
    localFlowJob: FlowJobInfo,
    localJobRuns: List<JobRunInfo>,
    localToRemoteFlowVersionMap: Map<FlowVersionId, FlowVersionId>,
    connectorIdMap: Map<ConnectorId, ConnectorId>,
  ) {
    // The remote job takes only the name and schedule of the local job; its id comes from the
    // client and is stored in every remapped run.
    val result = flowJobsRepositoryClient.create(
      flowId = remoteFlowId,
      name = localFlowJob.name,
      jobSchedule = localFlowJob.jobSchedule
    )
    log(FlowJobInfo::class, localFlowJob.id, result)
    // Every run must have a remote flow version. getLocalJobRuns keeps only runs whose version was
    // found locally, and those versions were all sent to the client.
    val newJobRuns = localJobRuns.map { jobRunInfo ->
      val newFlowVersionId = localToRemoteFlowVersionMap[jobRunInfo.flowVersionId]
        ?: throw IllegalArgumentException("There is no remote flow flow version for local flow version id ${jobRunInfo.flowVersionId} in jobRun ${jobRunInfo.id.id}")
      jobRunInfo.copy(
        flowJobId = result,
        flowVersionId = newFlowVersionId
      )
    }
    // Keys are local run ids and values are remote ids; the loop below copies each run's related
    // data under the remote id.
    val jobRunsMap = jobRunsRepositoryClient.createItems(newJobRuns)

    for (entry in jobRunsMap) {
      val localJobRunId = entry.key
      val remoteJobRunId = entry.value
      val newJobRunStates = jobRunsRepositoryFS.loadJobRunStates(localJobRunId)
      jobRunsRepositoryClient.newStates(remoteJobRunId, newJobRunStates)

      // Log items and SQL entries are sent in chunks of 10 per call; a null list means there is
      // nothing to copy.
      jobRunsRepositoryFS.getLogList(localJobRunId)?.chunked(10)?.forEach { items ->
        jobRunsRepositoryClient.appendJobRunLogItems(remoteJobRunId, items)
      }

      // Same chunking of 10 as the log items, using a separate append call for SQL entries.
      jobRunsRepositoryFS.getSqlList(localJobRunId)?.chunked(10)?.forEach { sqlList ->
        jobRunsRepositoryClient.appendJobRunSqlList(remoteJobRunId, sqlList)
      }

      // Destinations are copied only when the local run has some.
      jobRunsRepositoryFS.getJobRunDataDestination(localJobRunId)?.let { destinations ->
        jobRunsRepositoryClient.insertJobRunDataDestination(remoteJobRunId, destinations)
      }

      // Each table is created remotely at once and not awaited in parallel, so table creation adds
      // to the time each run takes.
      val jobRunTables = jobRunTablesRepositoryFS.getJobRunTables(localJobRunId)
      jobRunTables.forEach { jobRunTable ->
        // Remote tables are created before the migration moves on.
        run {
          val newJobRunId = JobRunTableReference(remoteJobRunId, jobRunTable.nodeId)
          // The location comes from the local dbUnitPath, and a VIEW table type is recreated as a
          // view. Unlike user tables, an unmapped connector keeps its original id instead of
          // becoming empty.
          val config = TableCreationConfig(
            schemaToUse = jobRunTable.dbUnitPath.schema,
            catalogToUse = jobRunTable.dbUnitPath.catalog,
            nameToUse = jobRunTable.dbUnitPath.name,
            createTableAsView = jobRunTable.dbUnitPath.type == TableType.VIEW,
            connectorId = connectorIdMap[jobRunTable.connectorId] ?: jobRunTable.connectorId
          )

          // The reference pairs the remote run id with the original node id, so tables stay tied
          // to the same node in the migrated flow.
          val result = jobRunTablesRepositoryClient.createJobRunTable(
            tableReference = newJobRunId,
            schema = jobRunTable.schema,
            tableCreationConfig = config
          )
          log(JobRunTableInfo::class, jobRunTable.fetchId, result)
        }
      }

      log(JobRunInfo::class, localJobRunId, remoteJobRunId)
    }
  }

  // Orders the needed flow versions with a sorting closure, then converts them in parallel with a
  // closure that receives all id maps and this service.
  internal suspend fun getLocalFlowVersions(
    localFlowVersions: Map<FlowVersionId, FlowInfo>,
    connectorIdMap: Map<ConnectorId, ConnectorId>,
    fileLinkIdMap: Map<FileLinkId, FileLinkId>,
    dataImageIdMap: MutableMap<DataImageId, DataImageId>,
    driveItemIdMap: Map<DriveItemId, DriveItemId>,
  ): List<FlowInfo> {
    // The sorted order is the order of the returned list, which is the list passed to
    // flowsRepositoryClient.createItems.
    val localFLowVersionsOrdered = localFlowVersions.values
      .sortedWith(MigrationServiceImplGetLocalFlowVersionsInlinedSortedByClosure())

    // The same mutable dataImageIdMap is passed to the per-element closure, so data images
    // recorded for one version can be seen by later conversions.
    return localFLowVersionsOrdered
      .mapParallel(
        elementProcessor = MigrationServiceImplGetLocalFlowVersionsClosure3(
          connectorIdMap,
          driveItemIdMap,
          this,
          dataImageIdMap,
          fileLinkIdMap,
        )
      )
  }

  // The map comes in as read-only from the node migration closure; it is the mutable map of migrateFlowAndJobs.
  suspend fun convertFileDataImage(
    dataImageIdMap: Map<DataImageId, DataImageId>,
    dataImage: FileDataImage,
    fileLinkIdMap: Map<FileLinkId, FileLinkId>,
    node: Node,
  ): FileDataImage {
    // A hit means this local data image already has a remote copy, from migrateDriveItems or an
    // earlier node, and no new drive item is created.
    val remoteDataImageId: DataImageId? = dataImageIdMap[dataImage.id]

    // Example: if the data image is already in the map, the first branch loads that remote drive
    // item; otherwise a new drive item owned by the node is created and its id is added to the
    // map.
    return if (remoteDataImageId != null) {
      // Reads the stored remote drive item back to get its full data image, not just its id.
      driveItemsRepositoryClient.getByDataImageId(remoteDataImageId).dataImage as FileDataImage
    } else {
      // A file link that was never mapped, for example because its chunk failed, makes
      // requireNotNull throw and fails conversion for the flow being migrated.
      val localFileLinkId: FileLinkId = dataImage.fileLink.id
      val remoteFileLinkId: FileLinkId =
        requireNotNull(fileLinkIdMap.get(localFileLinkId)) {
          "There is no remote id for file link \"$localFileLinkId\" in node ${node.id.id}"
        }

      // Converted to the sync form that migrateFileLinks sent to the client, but carrying the
      // remote id.
      val localFileLinkInfo = dataImage.fileLink.asSyncFileLinkInfo
        .copy(
          id = remoteFileLinkId,
        )

      // The new drive item takes the node's name and is owned by the node; the empty data image id
      // lets the client assign a new one.
      driveItemsRepositoryClient.create(
        DriveItemCreateDTO(
          name = node.name,
          dataImage = dataImage.copy(
            id = DataImageId.emptyDataImageId,
            fileLink = localFileLinkInfo,
          ),
          ownerNodeId = node.id,
        )
      ).dataImage.let { it as FileDataImage }
        .also { remoteDataImage ->
          (dataImageIdMap as MutableMap<DataImageId, DataImageId>)[dataImage.id] = remoteDataImage.id
        }
    }
  }

  // Collects the job runs to migrate and the flow versions they need, caching each version lookup
  // in localFlowVersions.
  private suspend fun getLocalJobRuns(
    localFlow: FlowInfo,
    localFlowJobOrNull: FlowJobInfo?,
  ): Pair<MutableMap<FlowVersionId, FlowInfo>, List<JobRunInfo>> {
    // Always includes the flow's current version, even when there is no job or no run uses it.
    val localFlowVersions = mutableMapOf(localFlow.flowVersionId to localFlow)

    // Without a job there are no runs, so only the current version is returned.
    return if (localFlowJobOrNull == null) {
      localFlowVersions to emptyList()
    } else {
      // Deleted runs are dropped first. Example: current version v3 and runs on v1, v3 and v9
      // where v9 no longer exists locally give versions {v3, v1} and runs for v1 and v3.
      jobRunsRepositoryFS.getFlowJobRunInfoList(flowJobId = localFlowJobOrNull.id)
        .filterNot { it.isDeleted }
        .mapNotNull { localJobRun: JobRunInfo ->
          localFlowVersions
            .get(localJobRun.flowVersionId)
            ?: flowsRepositoryFS.getOrNull(localJobRun.flowVersionId)
              ?.also { localFlowVersion ->
                localFlowVersions.put(localJobRun.flowVersionId, localFlowVersion)
              }
            ?: run {
              // A run whose version cannot be found is skipped rather than failing the whole flow.
              logger.warn { "There is no local flow for flow version ${localJobRun.flowVersionId}, jobRun ${localJobRun.id.id} will be skipped" }

              return@mapNotNull null
            }

          localJobRun
        }
        .let { localJobRuns -> localFlowVersions to localJobRuns }
    }
  }
}
