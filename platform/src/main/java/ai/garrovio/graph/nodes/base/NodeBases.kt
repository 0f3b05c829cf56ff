package ai.garrovio.graph.nodes.base

import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.graph.api.run.DestinationMeta
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** A node that reads the table of one other node, [inputNode]. */
abstract class FollowUpNode : Node() {
    abstract val inputNode: NodeAlias

    override fun inputNodeIds(): List<NodeId> = listOf(inputNode.nodeId)
}

/** A node that reads the tables of several nodes, [inputNodes], each under its alias. */
abstract class MultiInputNode : Node() {
    abstract val inputNodes: List<NodeAlias>

    override fun inputNodeIds(): List<NodeId> = inputNodes.map { it.nodeId }
}

/**
 * A group of nodes ([inputNodes]) drawn together on the canvas, with a [description]: it holds no data
 * of its own, and exports name the models of its nodes after it.
 */
abstract class ContainerNode : Node() {
    abstract val inputNodes: List<NodeAlias>
    abstract val description: String

    override fun inputNodeIds(): List<NodeId> = emptyList()
}

/** A node that reads or writes a database or the files of a [connection]. */
interface ConnectionNode {
    val connection: Connection
}

/** A node that writes its input somewhere, and says where before a job run writes it. */
interface NodeWithDestination<M : DestinationMeta> {
    val id: NodeId
    val name: String

    fun initiateDestinationMeta(): M
}

/** How stored ids map to the ids of another server, when flows move from one to another. */
class MigrationMaps(
    val connectorIdMap: Map<ConnectorId, ConnectorId>,
    val driveItemIdMap: Map<DriveItemId, DriveItemId>,
    val convertFileDataImage: suspend (FileDataImage) -> FileDataImage,
)

/** A node that refers to stored items (connectors, files, datasets) whose ids change when a flow moves to another server. */
interface MigrateNode {
    suspend fun migrate(maps: MigrationMaps): Node
}

/** A node whose settings are filled from its input's data (column values, types) once the input is computed. */
interface MetaUpdateWithData {
    val id: NodeId
}

/** A node's state with the rows of its table, as the design run sends them. */
@Serializable
data class NodeStateWithDataRaw(
    val nodeState: NodeState,
    val tableData: TableDataRaw? = null,
)
