package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.FileLinkId
import ai.garrovio.types.identifiers.FlowId

class MigrationServiceImpl(
    private val flowsRepositoryFS: FlowsRepositoryFS,
    private val flowsRepositoryClient: FlowsRepository,
    private val flowJobsRepositoryFS: FlowJobsRepositoryFS,
) : MigrationService {

    companion object

    internal suspend fun migrateFlowAndJobs(
        connectorIdMapInt: Map<ConnectorId, ConnectorId>,
        fileLinkIdMap: Map<FileLinkId, FileLinkId>,
        dataImageIdMap: Map<DataImageId, DataImageId>,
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
        return flowsRepositoryFS.getAll().let { localItems ->
            val size = localItems.size
            localItems.mapIndexed { partIdx, localItem ->
                updateProgress(start + (end - start) * partIdx / size)
                val localFlowId = localItem.flowId
                try {
                    val localFlowJob = flowJobsRepositoryFS.getByFlowOrNull(localFlowId)
                    val localJobRuns = getLocalJobRuns(localItem, localFlowJob)
                    val localFlowVersions = getLocalFlowVersions(
                        localJobRuns.first,
                        connectorIdMap,
                        fileLinkIdMap,
                        dataImageIdMap,
                        driveItemIdMap
                    )
                    val (remoteFlowId, localToRemoteFlowIdMap) = flowsRepositoryClient.createItems(localFlowVersions)
                    log(FlowInfo::class, localFlowId, remoteFlowId)
                    localFlowJob?.let {
                        migrateFlowJob(
                            remoteFlowId,
                            it,
                            localJobRuns.second,
                            localToRemoteFlowIdMap,
                        )
                    }
                    Pair(localFlowId, remoteFlowId)
                } catch (e: Exception) {
                    logError(FlowInfo::class, localFlowId, e)
                    null
                }
            }
        }.filterNotNull().toMap()
    }

}
