package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepository
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.FileLinkId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId
import ai.garrovio.types.identifiers.ReportId

class MigrationServiceImpl(
    private val driveItemsRepositoryFS: DriveItemsRepositoryFS,
    private val driveItemsRepositoryClient: DriveItemsRepository,
    private val userTablesRepositoryFS: UserTablesRepositoryFS,
    private val userTablesRepositoryClient: UserTablesRepository,
    private val graphMemoryRepositoryFS: GraphMemoryRepositoryFS,
    private val graphMemoryRepositoryClient: GraphMemoryRepository,
    private val reportsRepositoryFS: ReportsRepositoryFS,
    private val reportsRepositoryClient: ReportsRepository,
    private val bigGroupSize: Int,
    private val smallGroupSize: Int
) : MigrationService {

    companion object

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
            val itemsToCreate = driveItems.map { driveItem ->
                val dataImage = driveItem.dataImage as FileDataImage
                val fileLinkId = fileLinkIdMap[dataImage.fileLink.id] ?: throw
                        IllegalArgumentException("There is no remote id for file link ${dataImage.fileLink.id} in drive item ${driveItem.id.id}")
                driveItem.copy(
                    dataImage = dataImage.copy(
                        id = DataImageId.emptyDataImageId,
                        fileLink = dataImage.fileLink.withId(fileLinkId.id)
                    )
                )
            }
            val result = driveItemsRepositoryClient.createItems(itemsToCreate)
            // records the remote data image ids while mapping the drive item ids
            result.map { (driveItemId, dataImageRemoteId) ->
                val dataImageId = driveItemIdToDataImage[driveItemId] ?: throw IllegalArgumentException("DataImageId not found for $driveItemId")
                dataImageIdMap[dataImageId] = dataImageRemoteId.dataImageId
                driveItemId to dataImageRemoteId.driveItemId
            }.toMap()
        }
    }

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
                userTable.copy(connectorId = connectorIdMap[userTable.connectorId] ?: ConnectorId.empty)
            }
            userTablesRepositoryClient.createItems(itemsToCreate)
        }
    }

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
            reportsRepositoryClient.createItems(itemsToCreate)
        }
    }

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
            graphMemoryRepositoryClient.createItems(itemsToCreate)
        }
    }
}
