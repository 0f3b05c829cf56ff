/*
 * Propagates a permission change on a flow to the resources the flow depends on.
 * updateFlowPermission normalizes the delta through the UI conversion manager and writes it on the
 * flow. For view or edit access only, it then pushes the same normalized delta to the connectors
 * and data sources found in the flow's graph, and to the report, job, job runs, user tables and
 * graph memory found by flow id. Every cascade step reads items with the caller's principals and
 * applies the delta through the owning repository's mergePermissions.
 */
package ai.garrovio.backend.dataflow.datamanagers.flow

import ai.garrovio.backend.dataflow.permissions.UiConversionManager
import ai.garrovio.backend.repositories.connector.sql.ConnectorsRepositorySQL
import ai.garrovio.backend.repositories.dataset.sql.DriveItemsRepositorySQL
import ai.garrovio.backend.repositories.datasource.filelinks.sql.FileLinksRepositorySQL
import ai.garrovio.backend.repositories.flow.FlowsRepositorySQL
import ai.garrovio.backend.repositories.flowjob.sql.FlowJobsRepositorySQL
import ai.garrovio.backend.repositories.graphmemory.sql.GraphMemoryRepositorySQL
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositorySQL
import ai.garrovio.backend.repositories.reports.sql.ReportsRepositorySQL
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositorySQL
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.api.auth.PermissionAction
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.identifiers.FlowId
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Holds one repository per resource type touched by the cascade and keeps no state of its own
 * between calls.
 */
class FlowPermissionsManager(
    private val uiConversionManager: UiConversionManager,
    private val connectorsRepository: ConnectorsRepositorySQL,
    private val fileLinksRepository: FileLinksRepositorySQL,
    private val driveItemsRepository: DriveItemsRepositorySQL,
    private val reportsRepository: ReportsRepositorySQL,
    private val flowRepository: FlowsRepositorySQL,
    private val flowJobsRepository: FlowJobsRepositorySQL,
    private val jobRunsRepository: JobRunsRepositorySQL,
    private val userTablesRepository: UserTablesRepositorySQL,
    private val graphMemoryRepository: GraphMemoryRepositorySQL,
) {
    suspend fun updateFlowPermission(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta,
        principals: Set<String>,
    ): Result<Permissions> {
        // Everything below uses this normalized delta, while the branch check further down reads
        // the access type of the delta as received.
        val fixedPermissionsDelta = uiConversionManager.fixPermissionsDelta(permissionsDelta)

        // If the flow update fails, its failure is returned at once and no related resource is
        // touched.
        val flow = flowRepository
            .updateFlowPermissions(flowId, permissionsDelta = fixedPermissionsDelta, principals = principals)
            .getOrElse { return Result.failure(it) }

        // Any other access type changes only the flow's own permissions.
        if (
            permissionsDelta.accessType == PermissionAction.CAN_VIEW ||
            permissionsDelta.accessType == PermissionAction.CAN_EDIT
        ) {
            logger.info { "Update flow permissions for $flowId: $fixedPermissionsDelta" }
            // These steps run one after another in this order, and none of them reports back to
            // this method, so the flow's permissions are returned no matter what the cascade did.
            updateConnectorPermissions(
                flow.graph,
                permissionsDelta = fixedPermissionsDelta,
                principals = principals,
            )
            updateDataSourcePermissions(
                flow.graph,
                permissionsDelta = fixedPermissionsDelta,
                principals = principals,
            )
            updateReportsPermissions(
                flowId,
                permissionsDelta = fixedPermissionsDelta,
                principals = principals,
            )
            updateJobsPermissions(
                flowId,
                permissionsDelta = fixedPermissionsDelta,
                principals = principals,
            )
            updateGraphMemoryPermissions(
                flowId,
                permissionsDelta = fixedPermissionsDelta,
                principals = principals,
            )
        }

        // The permissions come from the flow returned by the update; if they are null,
        // requireNotNull throws an exception instead of returning a failure result.
        return Result.success(requireNotNull(flow.permissions))
    }

    private suspend fun updateConnectorPermissions(
        graph: GraphDeclaration,
        permissionsDelta: PermissionsDelta,
        principals: Set<String>,
    ) {
        // Connections whose connector is not found are dropped. A connector shared by two
        // connections is not deduplicated, so the delta is merged into it once per connection.
        graph.allConnections
            .mapNotNull { connection ->
                connectorsRepository.getOrNull(connection.connectorId)
            }
            .forEach { connector ->
                connectorsRepository.mergePermissions(
                    connector.connectorId,
                    connector,
                    permissionsDelta,
                    principals,
                )
            }
    }

    private fun updateGraphMemoryPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta,
        principals: Set<String>,
    ) {
        // A null or failed lookup ends the method without changing anything.
        val graphMemory = graphMemoryRepository
            .getByFlowOrNull(
                flowId = flowId,
                principals = principals,
            )
            .getOrNull() ?: return

        graphMemoryRepository.mergePermissions(
            graphMemory.id,
            graphMemory,
            permissionsDelta = permissionsDelta,
            principals = principals
        )
    }

    /**
     * Walks from the flow's single job down to each of its runs, then to each run's user tables,
     * merging the same delta at every level.
     */
    private fun updateJobsPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta,
        principals: Set<String>,
    ) {
        // With no job for this flow, the runs and user tables below are not visited either.
        val job = flowJobsRepository
            .getByFlowOrNull(
                flowId = flowId,
                principals = principals,
            )
            .getOrNull() ?: return

        flowJobsRepository.mergePermissions(
            id = job.id,
            item = job,
            permissionsDelta = permissionsDelta,
            principals = principals
        )

        // Runs are looked up by the job's id, so only runs of the job found above get the delta.
        val jobRuns = jobRunsRepository.getJobRunInfosByFlowJob(
            flowJobId = job.id,
            principals = principals
        )
        jobRuns.forEach { jobRun ->
            jobRunsRepository.mergePermissions(
                id = jobRun.id,
                item = jobRun,
                permissionsDelta = permissionsDelta,
                principals = principals
            )

            // User tables are fetched by run id alone; principals are applied only in the merge
            // below.
            val userTables = userTablesRepository.getJobRunUserTables(jobRun.id)

            // map is used only for its side effects, and its result list is discarded.
            userTables.map { userTable ->
                userTablesRepository.mergePermissions(
                    id = userTable.id,
                    item = userTable,
                    permissionsDelta = permissionsDelta,
                    principals = principals
                )
            }
        }
    }

    /**
     * Gathers drive items and file links reachable from the graph's source nodes, then merges the
     * delta into every file link, then into every drive item.
     */
    private suspend fun updateDataSourcePermissions(
        graph: GraphDeclaration,
        permissionsDelta: PermissionsDelta,
        principals: Set<String>,
    ) {
        // Only SourceNode instances carry a data image, so all other node types are ignored.
        val sourceNodes = graph.allNodes
            .asSequence()
            .filterIsInstance<SourceNode>()
            .toList()

        // DataImage Private Permissions merge
        val dataImageDriveItems = sourceNodes
            .map { node -> node.dataImage.id }
            .mapNotNull { dataImageId ->
                driveItemsRepository
                    .getByDataImageIdOrNull(dataImageId, principals)
                    .getOrNull()
            }
            .toSet()

        // DriveDataImage Private Permissions merge
        val driveItemIds = sourceNodes
            .mapNotNull { node -> (node.dataImage as? DriveDataImage)?.driveItemId }

        // Drive items named directly by a DriveDataImage are fetched by id, without principals.
        val dataImageDriveItems2 = driveItemIds
            .map { driveItemId -> driveItemsRepository.get(driveItemId) }
            .toSet()

        // The set union means a drive item found both by data image id and by drive item id is
        // merged only once, provided the two objects are equal.
        val driveItems = dataImageDriveItems + dataImageDriveItems2

        // FileLinks
        val fileDataImages = sourceNodes
            .map { node -> node.dataImage }
            .filterIsInstance<FileDataImage>()

        // Keying by id collapses duplicates, so a file link used by three source nodes ends up as
        // a single entry.
        val fileLinks = fileDataImages
            .map { dataImage -> dataImage.fileLink }
            .associateBy { fileLink -> fileLink.id }
            .toMutableMap()

        // File links behind drive items whose data image is a FileDataImage are added too,
        // replacing any entry with the same id that came from the nodes.
        driveItems
            .map { driveItem -> driveItem.dataImage }
            .filterIsInstance<FileDataImage>()
            .map { dataImage -> dataImage.fileLink }
            .forEach { fileLink ->
                fileLinks[fileLink.id] = fileLink
            }

        // Merge File Links
        fileLinks.values.forEach { fileLink ->
            fileLinksRepository.mergePermissions(
                id = fileLink.id,
                item = fileLink,
                permissionsDelta = permissionsDelta,
                principals = principals,
            )
        }

        // Merge Drive Items
        driveItems.forEach { driveItem ->
            driveItemsRepository.mergePermissions(
                id = driveItem.id,
                item = driveItem,
                permissionsDelta = permissionsDelta,
                principals = principals,
            )
        }
    }

    /**
     * Looks up the flow's report for the caller's principals; when there is none, or the lookup
     * fails, the method returns without change.
     */
    private fun updateReportsPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta,
        principals: Set<String>,
    ) {
        val report = reportsRepository
            .getByFlowOrNull(flowId, principals = principals)
            .getOrNull()
            ?: return

        reportsRepository.mergePermissions(
            id = report.id,
            item = report,
            permissionsDelta = permissionsDelta,
            principals = principals
        )
    }

    private companion object {
        /**
         * Used only to log the normalized delta before the cascade starts.
         */
        private val logger = KotlinLogging.logger {}
    }
}
