package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DatabaseDataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.EmptyDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.nodes.base.ConnectionNode
import ai.garrovio.graph.nodes.base.MigrateNode
import ai.garrovio.graph.nodes.base.MigrationMaps
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads a file, a dataset of the drive or a table of a database ([dataImage]) through [connection].
 * [importedFields] are the columns read, with the types the user gave them; all columns when empty.
 * [filter] keeps the rows of a database table for which the expression holds.
 */
@Serializable
@SerialName("Source")
data class SourceNode(
    override val id: NodeId,
    override val name: String = "",
    override val connection: Connection = Connection.localFileConnection,
    val dataImage: DataImage = EmptyDataImage(),
    val importedFields: List<FieldDeclaration> = emptyList(),
    val filter: String = "",
) : Node(), ConnectionNode, MigrateNode {
    override val introspectionDescriptor get() = SourceNodeIntrospection

    override fun inputNodeIds(): List<NodeId> = emptyList()

    override fun withIdAndName(id: NodeId, name: String): SourceNode = copy(id = id, name = name)

    /** The table read, for a database source. */
    val connectorMetaRequest: ConnectorMetaRequest? get() = (dataImage as? DatabaseDataImage)?.connectorMetaRequest

    /**
     * Sets the node to read the file [fileDataImage] with its schema: the columns whose type the user changed
     * from the one the node's file gave keep the user's types; the others are read with the file's types.
     */
    fun fillLocalFileDataSource(fileDataImage: FileDataImage, transaction: GraphTransaction) {
        val fileTypes = (dataImage.mainDataImage as? FileDataImage)?.schema?.fields.orEmpty().associate { it.name to it.type }
        val chosen = importedFields.filter { it.type != fileTypes[it.name] }.associateBy { it.name }
        val fields = fileDataImage.schema.fields.map { field -> chosen[field.name]?.let { field.copy(type = it.type) } ?: field }
        val newImage: DataImage = when (val current = dataImage) {
            is DriveDataImage -> current.copy(fileDataImage = fileDataImage)
            else -> fileDataImage
        }
        transaction.updateNode(copy(dataImage = newImage, importedFields = fields))
    }

    override suspend fun migrate(maps: MigrationMaps): SourceNode {
        val newConnection = connection.copy(connectorId = maps.connectorIdMap[connection.connectorId] ?: connection.connectorId)
        val newImage = when (val image = dataImage) {
            is FileDataImage -> maps.convertFileDataImage(image)
            is DriveDataImage -> DriveDataImage(
                maps.driveItemIdMap[image.driveItemId] ?: image.driveItemId,
                maps.convertFileDataImage(image.fileDataImage),
            )
            is DatabaseDataImage -> image.copy(
                connectorMetaRequest = image.connectorMetaRequest.copy(connectorId = newConnection.connectorId)
            )
            is EmptyDataImage -> image
        }
        return copy(connection = newConnection, dataImage = newImage)
    }
}

object SourceNodeIntrospection : NodeIntrospectionBase<SourceNode>("Source", SourceNode::class, { SourceNode.serializer() })

/** Rows typed in by the user: [fields] and, for each row, the text of each field's value. */
@Serializable
@SerialName("EditableSource")
data class EditableSourceNode(
    override val id: NodeId,
    override val name: String = "",
    val fields: List<FieldDeclaration> = emptyList(),
    val data: List<List<String?>> = emptyList(),
) : Node() {
    override val introspectionDescriptor get() = EditableSourceNodeIntrospection

    override fun inputNodeIds(): List<NodeId> = emptyList()

    override fun withIdAndName(id: NodeId, name: String): EditableSourceNode = copy(id = id, name = name)
}

object EditableSourceNodeIntrospection :
    NodeIntrospectionBase<EditableSourceNode>("EditableSource", EditableSourceNode::class, { EditableSourceNode.serializer() })

/** The input of a flow run as a subflow: the table the calling flow hands over, with the columns [fields]. */
@Serializable
@SerialName("SubflowSource")
data class SubflowSourceNode(
    override val id: NodeId,
    override val name: String = "",
    val fields: List<FieldDeclaration> = emptyList(),
) : Node() {
    override val introspectionDescriptor get() = SubflowSourceNodeIntrospection

    override fun inputNodeIds(): List<NodeId> = emptyList()

    override fun withIdAndName(id: NodeId, name: String): SubflowSourceNode = copy(id = id, name = name)
}

object SubflowSourceNodeIntrospection :
    NodeIntrospectionBase<SubflowSourceNode>("SubflowSource", SubflowSourceNode::class, { SubflowSourceNode.serializer() })
