package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.introspection.kind.enums.ExtensionType
import ai.garrovio.core.graph.introspection.kind.enums.MaterializationOption
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.api.run.ChartDestinationMeta
import ai.garrovio.graph.api.run.DatabaseDestinationMeta
import ai.garrovio.graph.api.run.DestinationMeta
import ai.garrovio.graph.api.run.LocalDestinationMeta
import ai.garrovio.graph.nodes.base.ConnectionNode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.graph.nodes.base.MetaUpdateWithData
import ai.garrovio.graph.nodes.base.MigrateNode
import ai.garrovio.graph.nodes.base.MigrationMaps
import ai.garrovio.graph.nodes.base.NodeWithDestination
import ai.garrovio.graph.types.FileSaveOption
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Writes its input to the table [destinationTableName] of a database, as [materializationOption] says,
 * or, when the [connection] holds files, to the file [destinationFile] of [destinationFolder]. A
 * database table's columns ([targetFields]) are read from the database once it is chosen.
 */
@Serializable
@SerialName("Destination")
data class DestinationNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    override val connection: Connection = Connection.localFileConnection,
    val destinationTableName: String = "",
    val destinationSchemaName: String? = null,
    val destinationCatalogName: String? = null,
    val materializationOption: MaterializationOption = MaterializationOption.CREATE,
    /** Whether the database destination is written as a table or as a view over the flow's tables. */
    val materializationKind: TableType = TableType.TABLE,
    val targetFields: List<FieldDeclaration> = emptyList(),
    val destinationFile: String = "",
    val destinationFolder: String = "",
    val saveOption: FileSaveOption = FileSaveOption.Replace,
    val headersAsFirstRow: Boolean = true,
    val separator: String = ",",
    val escapeSymbol: String = "\"",
    val addToCatalog: Boolean = false,
    val onlyPrimitiveColumns: Boolean = false,
    /** The file is written for the run only (a preview, a download), not kept as a result of the flow. */
    val temporaryFile: Boolean = false,
    val description: String = "",
) : FollowUpNode(), ConnectionNode, MigrateNode, MetaUpdateWithData, NodeWithDestination<DestinationMeta> {
    override val introspectionDescriptor get() = DestinationNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): DestinationNode = copy(id = id, name = name)

    /** The destination table, when the node writes to a database. */
    val connectorMetaRequest: ConnectorMetaRequest?
        get() = if (!connection.isDatabase || destinationTableName.isBlank()) null
        else ConnectorMetaRequest(
            connectorId = connection.connectorId,
            dbName = destinationCatalogName,
            schema = destinationSchemaName,
            unitName = destinationTableName,
        )

    override fun initiateDestinationMeta(): DestinationMeta =
        if (connection.isDatabase) DatabaseDestinationMeta(
            dataSource = connection.type,
            dataBase = destinationCatalogName,
            schema = destinationSchemaName,
            table = destinationTableName,
        )
        else LocalDestinationMeta(
            filename = destinationFile,
            path = destinationFolder,
            type = ExtensionType.entries.firstOrNull { destinationFile.endsWith(".${it.name}", ignoreCase = true) } ?: ExtensionType.CSV,
        )

    /** Sets the columns of the destination table to [columns], as read from the database; a draft node keeps its own. */
    fun fillTargetFields(nodeIsDraft: Boolean, columns: List<CompiledField>): (GraphTransaction) -> Unit = { transaction ->
        if (!nodeIsDraft || targetFields.isEmpty()) {
            transaction.updateNode(copy(targetFields = columns.map { FieldDeclaration(it.name, it.type) }))
        }
    }

    /** Makes the node write through [connection]; files go to the folder [outputPath]. */
    fun updateDestinationConnection(connection: Connection, outputPath: String): (GraphTransaction) -> Unit = { transaction ->
        transaction.updateNode(copy(connection = connection, destinationFolder = outputPath))
    }

    override suspend fun migrate(maps: MigrationMaps): DestinationNode =
        copy(connection = connection.copy(connectorId = maps.connectorIdMap[connection.connectorId] ?: connection.connectorId))
}

object DestinationNodeIntrospection : NodeIntrospectionBase<DestinationNode>("Destination", DestinationNode::class, { DestinationNode.serializer() })

/** Draws its input as a chart of kind [chartType]: [xAxis] against the columns [yAxis]. */
@Serializable
@SerialName("Chart")
data class ChartNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val chartType: String = "bar",
    val xAxis: String = "",
    val yAxis: List<String> = emptyList(),
) : FollowUpNode(), NodeWithDestination<ChartDestinationMeta> {
    override val introspectionDescriptor get() = ChartNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): ChartNode = copy(id = id, name = name)

    override fun initiateDestinationMeta(): ChartDestinationMeta = ChartDestinationMeta(id)
}

object ChartNodeIntrospection : NodeIntrospectionBase<ChartNode>("Chart", ChartNode::class, { ChartNode.serializer() })

/**
 * Runs the flow [subflowId] on its input: the input is handed to the subflow's source node (through the
 * table [inTableName]), and the result is the table of the subflow's destination node.
 */
@Serializable
@SerialName("Subflow")
data class SubflowNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val subflowId: FlowId = FlowId.emptyFlowId,
    val inTableName: String? = null,
) : FollowUpNode() {
    override val introspectionDescriptor get() = SubflowNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): SubflowNode = copy(id = id, name = name)
}

object SubflowNodeIntrospection : NodeIntrospectionBase<SubflowNode>("Subflow", SubflowNode::class, { SubflowNode.serializer() })

/** The result of a flow run as a subflow: the table handed back to the calling flow. */
@Serializable
@SerialName("SubflowDestination")
data class SubflowDestinationNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
) : FollowUpNode() {
    override val introspectionDescriptor get() = SubflowDestinationNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): SubflowDestinationNode = copy(id = id, name = name)
}

object SubflowDestinationNodeIntrospection :
    NodeIntrospectionBase<SubflowDestinationNode>("SubflowDestination", SubflowDestinationNode::class, { SubflowDestinationNode.serializer() })
