package ai.garrovio.backend.repositories.migration

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.datasource.filelinks.getAsSyncFileLinkInfo
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.node.Node
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.FileLinkId
import ai.garrovio.types.identifiers.FlowVersionId
import io.github.oshai.kotlinlogging.KotlinLogging

class MigrationServiceImpl(
    private val driveItemsRepositoryClient: DriveItemsRepository,
    private val flowsRepositoryFS: FlowsRepositoryFS,
    private val jobRunsRepositoryFS: JobRunsRepositoryFS,
) : MigrationService {

    internal suspend fun getLocalFlowVersions(
        localFlowVersions: Map<FlowVersionId, FlowInfo>,
        connectorIdMap: Map<ConnectorId, ConnectorId>,
        fileLinkIdMap: Map<FileLinkId, FileLinkId>,
        dataImageIdMap: MutableMap<DataImageId, DataImageId>,
        driveItemIdMap: Map<DriveItemId, DriveItemId>,
    ): List<FlowInfo> {
        val localFLowVersionsOrdered = localFlowVersions.values
            .sortedWith(MigrationServiceImplGetLocalFlowVersionsInlinedSortedByClosure<FlowInfo>())

        return localFLowVersionsOrdered
            .mapParallel(
                MigrationServiceImplGetLocalFlowVersionsClosure3(
                    connectorIdMap,
                    driveItemIdMap,
                    this,
                    dataImageIdMap,
                    fileLinkIdMap,
                )
            )
    }

    suspend fun convertFileDataImage(
        dataImageIdMap: MutableMap<DataImageId, DataImageId>,
        dataImage: FileDataImage,
        fileLinkIdMap: Map<FileLinkId, FileLinkId>,
        node: Node,
    ): FileDataImage {
        val remoteDataImageId: DataImageId? = dataImageIdMap[dataImage.id]

        return if (remoteDataImageId != null) {
            driveItemsRepositoryClient.getByDataImageId(remoteDataImageId).dataImage as FileDataImage
        } else {
            val localFileLinkId: FileLinkId = dataImage.fileLink.id
            val remoteFileLinkId: FileLinkId =
                requireNotNull(fileLinkIdMap.get(localFileLinkId)) {
                    "There is no remote id for file link \"$localFileLinkId\" in node ${node.id.id}"
                }

            val localFileLinkInfo = dataImage.fileLink.getAsSyncFileLinkInfo()
                .copy(
                    id = remoteFileLinkId,
                )

            driveItemsRepositoryClient.create(
                DriveItemCreateDTO(
                    name = node.name,
                    dataImage = dataImage.copy(
                        id = DataImageId.emptyDataImageId,
                        fileLink = localFileLinkInfo,
                    ),
                    nodeId = node.id,
                )
            ).dataImage.let { it as FileDataImage }
                .also { remoteDataImage ->
                    dataImageIdMap[dataImage.id] = remoteDataImage.id
                }
        }
    }


    private suspend fun getLocalJobRuns(
        localFlow: FlowInfo,
        localFlowJobOrNull: FlowJobInfo?,
    ): Pair<MutableMap<FlowVersionId, FlowInfo>, List<JobRunInfo>> {
        val localFlowVersions = mutableMapOf(localFlow.flowVersionId to localFlow)

        return if (localFlowJobOrNull == null) {
            localFlowVersions to emptyList()
        } else {
            jobRunsRepositoryFS.getFlowJobRunInfoList(flowJobId = localFlowJobOrNull.id)
                .filterNot { it.isDeleted() }
                .mapNotNull { localJobRun: JobRunInfo ->
                    localFlowVersions
                        .get(localJobRun.flowVersionId)
                        ?: flowsRepositoryFS.getOrNull(localJobRun.flowVersionId)
                            ?.also { localFlowVersion ->
                                localFlowVersions.put(localJobRun.flowVersionId, localFlowVersion)
                            }
                        ?: run {
                            logger.warn { "There is no local flow for flow version ${localJobRun.flowVersionId}, jobRun ${localJobRun.id.id} will be skipped" }

                            return@mapNotNull null
                        }

                    localJobRun
                }
                .let { localJobRuns -> localFlowVersions to localJobRuns }
        }
    }


    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
