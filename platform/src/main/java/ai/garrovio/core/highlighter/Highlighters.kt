package ai.garrovio.core.highlighter

import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** How serious a problem found in a node's settings is: an error stops the node, a warning does not. */
@Serializable
enum class HighlighterKind { Error, Warning }

/** A problem found in the setting [property] of the node [nodeId] (in the node as a whole when null). */
@Serializable
data class Highlighter(
    val nodeId: NodeId,
    val property: String?,
    val message: String,
    val kind: HighlighterKind = HighlighterKind.Error,
) {
    fun display(): String = buildString {
        append(kind.name).append(": ")
        if (property != null) append(property).append(": ")
        append(message)
    }
}

/** The problems found in the nodes of a compiled graph. */
@Serializable
data class Highlighters(val highlighters: List<Highlighter> = emptyList()) {
    /** The problems by node. */
    val allNodeHighlighters: Map<NodeId, List<Highlighter>> get() = highlighters.groupBy { it.nodeId }

    /** Every error, as `node: message`. */
    val errorMessages: List<String>
        get() = highlighters.filter { it.kind == HighlighterKind.Error }.map { "${it.nodeId.id}: ${it.display()}" }

    fun haveHighlightersForNodeId(nodeId: NodeId): Boolean = highlighters.any { it.nodeId == nodeId }

    fun hasErrors(nodeId: NodeId): Boolean = highlighters.any { it.nodeId == nodeId && it.kind == HighlighterKind.Error }

    fun byNode(nodeId: NodeId): List<Highlighter> = highlighters.filter { it.nodeId == nodeId }

    /** The problems of [nodeId], one a line. */
    fun dumpByNode(nodeId: NodeId): String = byNode(nodeId).joinToString("\n") { it.display() }

    operator fun plus(other: Highlighters): Highlighters = Highlighters(highlighters + other.highlighters)
}

/** The error shown when a node's data could not be imported: [message] as the source gave it. */
data class ImportError(val message: String) {
    val displayText: String get() = "Data import failed: $message"
}
