package ai.garrovio.graph.api.run

import ai.garrovio.core.graph.introspection.kind.enums.ExtensionType
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Where a job run wrote the result of a destination node; its kind is named apart from a local file's `type`. */
@OptIn(ExperimentalSerializationApi::class)
@JsonClassDiscriminator("kind")
@Serializable
sealed class DestinationMeta

/** A table or view ([media]) of a database. */
@Serializable
@SerialName("database")
data class DatabaseDestinationMeta(
    val dataSource: ConnectorType,
    val dataBase: String? = null,
    val schema: String? = null,
    val table: String,
    val media: TableType = TableType.TABLE,
) : DestinationMeta()

/** A file [filename] in the folder [path] of this server. */
@Serializable
@SerialName("local")
data class LocalDestinationMeta(
    val filename: String,
    val path: String,
    val type: ExtensionType,
) : DestinationMeta() {
    /** Where the file is: its folder and its name. */
    val url: String get() = path + filename
}

/** A chart of a report, drawn from the node [nodeId]'s rows. */
@Serializable
@SerialName("chart")
data class ChartDestinationMeta(val nodeId: NodeId) : DestinationMeta()

/** How far a job run got with a destination. */
@Serializable
enum class DestinationState { Pending, InProgress, Succeed, Failed }

/** A destination node of a job run: where it writes and how far it got. */
@Serializable
data class DestinationNodeResult(
    val nodeId: NodeId,
    val name: String,
    val meta: DestinationMeta,
    val state: DestinationState,
)
