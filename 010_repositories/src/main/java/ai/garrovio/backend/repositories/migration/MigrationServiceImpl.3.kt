package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.common.tools.runOperation
import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.user.action.UserActionType
import ai.garrovio.backend.repositories.user.action.UserActionsRepository
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow

class MigrationServiceImpl(
    private val syncServerSentinel: SyncServerSentinel,
    private val connectorsRepositoryFS: ConnectorsRepositoryFS,
    private val connectorsRepositoryClient: ConnectorsRepository,
    private val userActionsRepository: UserActionsRepository,
    private val bigGroupSize: Int
) : MigrationService {
    companion object {
        private val logger = KotlinLogging.logger { }
    }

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
        userActionsRepository.createAction(UserActionType.MigrationStart)

        val connectorIdMap = migrateConnectors(1, 8, updateProgress)

        migrateEnrichmentApiKey(8, 10, updateProgress)
        val fileLinkIdMap = migrateFileLinks(10, 20, updateProgress)
        val dataImageIdMap = mutableMapOf(DataImageId.emptyDataImageId to DataImageId.emptyDataImageId)
        val driveItemIdMap = migrateDriveItems(fileLinkIdMap, dataImageIdMap, 25, 30, updateProgress)
        migrateUserTables(connectorIdMap, 30, 40, updateProgress)
        val flowIdMap = migrateFlowAndJobs(connectorIdMap, fileLinkIdMap, dataImageIdMap, driveItemIdMap, 40, 80, updateProgress)
        migrateGraphMemories(flowIdMap, 80, 90, updateProgress)
        migrateReports(flowIdMap, 90, 99, updateProgress)

        updateProgress(99)
        logger.info { "Migration done" }
        userActionsRepository.createAction(UserActionType.MigrationDone)
        updateProgress(100)
        connectorsRepositoryClient.invalidate()
        "Done"
    }

    // Copies connectors from the file-system repository into the client repository, returning old-to-new ids.
    internal suspend fun migrateConnectors(
        start: Int,
        end: Int,
        updateProgress: suspend (progress: Int) -> Unit
    ): Map<ConnectorId, ConnectorId> {
        return migrate(start, end, connectorsRepositoryFS, bigGroupSize, updateProgress) { items: List<ConnectorMeta> ->
            connectorsRepositoryClient.createItems(items)
        }
    }
}
