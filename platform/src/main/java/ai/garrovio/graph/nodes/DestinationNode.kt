package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.connectors.Connection
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Writes its input to a table of a database, or to a file when the [connection] is not a database. */
@Serializable
@SerialName("Destination")
data class DestinationNode(
    val connection: Connection,
    val destinationTableName: String,
    val destinationSchemaName: String? = null,
    val destinationCatalogName: String? = null,
) : Node()
