/*
 * Builders let callers change a source or destination node field by field: each var starts from
 * the wrapped node's value, and build returns a copy with the vars applied, so the wrapped node is
 * left as it was and fields without a var keep their values.
 */
package ai.garrovio.graph.nodes.builders

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.connectors.Connection

/** Changes a source node step by step: set what changes, then [build]. */
class SourceNodeBuilder(private val node: SourceNode) {
    var dataImage: DataImage = node.dataImage
    var connection: Connection = node.connection

    /**
     * A var that was never set still holds the node's own value, so calling build with no changes
     * gives a node equal to the wrapped one.
     */
    fun build(): SourceNode = node.copy(dataImage = dataImage, connection = connection)
}

/** Changes a destination node step by step: set what changes, then [build]. */
class DestinationNodeBuilder(private val node: DestinationNode) {
    var connection: Connection = node.connection
    var destinationTableName: String = node.destinationTableName
    /**
     * Schema and catalog stay nullable here, as on the node, so a null set here reaches the copy
     * unchanged.
     */
    var destinationSchemaName: String? = node.destinationSchemaName
    var destinationCatalogName: String? = node.destinationCatalogName
    var destinationFile: String = node.destinationFile
    var destinationFolder: String = node.destinationFolder

    fun build(): DestinationNode = node.copy(
        connection = connection,
        destinationTableName = destinationTableName,
        destinationSchemaName = destinationSchemaName,
        destinationCatalogName = destinationCatalogName,
        destinationFile = destinationFile,
        destinationFolder = destinationFolder,
    )
}
