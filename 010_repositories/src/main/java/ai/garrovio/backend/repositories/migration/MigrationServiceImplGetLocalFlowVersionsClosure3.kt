/*
 * Rewrites a local flow version so that ids inside its graph use migrated values. invoke copies
 * the FlowInfo and rebuilds the graph from a map keyed by each node's unchanged id. Nodes
 * implementing MigrateNode are replaced by the result of migrate, which receives a MigrationMaps
 * bundle; all other nodes pass through as they are. Data images are converted through the
 * receiver's convertFileDataImage, together with the data image and file link maps and the current
 * node.
 */
package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.graph.nodes.base.MigrateNode
import ai.garrovio.graph.nodes.base.MigrationMaps
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.FileLinkId

/**
 * Migrates every migratable node of a flow version's graph, remapping ids with the given maps.
 */
internal class MigrationServiceImplGetLocalFlowVersionsClosure3(
    private val connectorIdMap: Map<ConnectorId, ConnectorId>,
    private val driveItemIdMap: Map<DriveItemId, DriveItemId>,
    private val receiver: MigrationServiceImpl,
    private val dataImageIdMap: Map<DataImageId, DataImageId>,
    private val fileLinkIdMap: Map<FileLinkId, FileLinkId>,
) : suspend (FlowInfo) -> FlowInfo {

    override suspend fun invoke(localFlowVersion: FlowInfo): FlowInfo = localFlowVersion.copy(
        graph = localFlowVersion.graph.withAnotherNodes(
            localFlowVersion.graph.allNodes.associate { node ->
                node.id to if (node is MigrateNode) {
                    // The data-image converter is a lambda, so convertFileDataImage runs only if
                    // and when migrate calls it.
                    node.migrate(
                        MigrationMaps(
                            connectorIdMap,
                            driveItemIdMap,
                            { dataImage ->
                                receiver.convertFileDataImage(dataImageIdMap, dataImage, fileLinkIdMap, node)
                            },
                        ),
                    )
                } else node
            },
        ),
    )
}
