package ai.garrovio.graph.types

import ai.garrovio.graph.nodes.ColumnExpression
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** Converts the column [fieldToConvert] to [targetType]. */
@Serializable
data class Conversion(
    val fieldToConvert: ColumnExpression,
    val targetType: FieldType,
)

/**
 * The names a node's SQL uses for an input instead of the user's ones: [nodeSystemName] for the input
 * table of [nodeId], and a system name for each of its columns ([systemToHuman]: system name to column name).
 */
@Serializable
data class NodeSQLReplacements(
    val nodeId: NodeId,
    val nodeSystemName: String,
    val systemToHuman: Map<String, String>,
)

/**
 * The SQL of a node: [internalSQL] written with the system names of [replacements], [sql] the same
 * with the user's names, as shown; [generated] when the AI service wrote it.
 */
@Serializable
data class SQLType(
    val internalSQL: String = "",
    val sql: String = "",
    val replacements: List<NodeSQLReplacements> = emptyList(),
    val generated: Boolean = false,
)

/** What a job run does when the file a destination writes is already there. */
@Serializable
enum class FileSaveOption {
    /** Write over the file. */
    Replace,

    /** Write a new file, its name followed by the time of the run. */
    AddTimestamp,
}
