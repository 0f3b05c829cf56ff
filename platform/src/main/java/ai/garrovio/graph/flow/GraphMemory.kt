package ai.garrovio.graph.flow

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** A result kept for a row of a node's input: the row's values of the dictionary's columns, the result and its status. */
@Serializable
data class DictionaryEntry(
    val inputValues: Array<String>,
    val outputValue: String,
    val status: String = "",
) {
    override fun equals(other: Any?): Boolean =
        other is DictionaryEntry && inputValues.contentEquals(other.inputValues) &&
            outputValue == other.outputValue && status == other.status

    override fun hashCode(): Int = (inputValues.contentHashCode() * 31 + outputValue.hashCode()) * 31 + status.hashCode()
}

/**
 * The results of a node's external calls (AI, enrichment, API), kept so that a row is not asked twice:
 * for each set of values of the input [columns], an entry of [mapping]. [lastRow] is the last input row
 * done when the rows are done a few at a time.
 */
@Serializable
data class NodeDictionary(
    val nodeId: NodeId,
    val columns: Array<String>,
    val mapping: Array<DictionaryEntry> = emptyArray(),
    val lastRow: Int = -1,
    val id: String = nodeId.id,
) {
    fun isEmpty(): Boolean = mapping.isEmpty()

    /** Changes whenever the dictionary's columns or entries do: the tables made from it are told apart by it. */
    val hash: HashId get() = HashId((columns.contentHashCode() * 31 + mapping.contentHashCode()).toUInt().toString(16))

    /** Whether the dictionary was made for the input [columns] (in any order): otherwise its entries do not match the rows. */
    fun isUpToDate(columns: Collection<String>): Boolean = this.columns.toSet() == columns.toSet()

    /** The entry of the row whose dictionary columns hold [inputValues]. */
    fun entry(inputValues: List<String>): DictionaryEntry? = mapping.firstOrNull { it.inputValues.asList() == inputValues }

    /** The dictionary with [entries] added, replacing the entries of the same input values. */
    fun withEntries(entries: Collection<DictionaryEntry>): NodeDictionary {
        val byKey = LinkedHashMap<List<String>, DictionaryEntry>()
        mapping.forEach { byKey[it.inputValues.asList()] = it }
        entries.forEach { byKey[it.inputValues.asList()] = it }
        return copy(mapping = byKey.values.toTypedArray())
    }

    /** The same dictionary without its entries: what is sent where only its shape matters. */
    fun toMeta(): NodeDictionary = copy(mapping = emptyArray())

    override fun equals(other: Any?): Boolean =
        other is NodeDictionary && nodeId == other.nodeId && columns.contentEquals(other.columns) &&
            mapping.contentEquals(other.mapping) && lastRow == other.lastRow && id == other.id

    override fun hashCode(): Int = (nodeId.hashCode() * 31 + columns.contentHashCode()) * 31 + mapping.contentHashCode()

    companion object {
        val empty = NodeDictionary(NodeId(""), emptyArray())
    }
}

/** The dictionaries kept for the nodes of a flow. */
@Serializable
data class GraphMemory(
    override val id: GraphMemoryId,
    val flowId: FlowId,
    val dictionaries: Array<NodeDictionary> = emptyArray(),
    override val permissions: Permissions? = null,
) : InfoWithPermissions<GraphMemoryId> {
    override fun withId(id: Int): GraphMemory = copy(id = GraphMemoryId(id))

    fun dictionaryByNodeId(nodeId: NodeId): NodeDictionary? = dictionaries.firstOrNull { it.nodeId == nodeId }

    fun dictionaryByNodeIdOrEmpty(nodeId: NodeId): NodeDictionary =
        dictionaryByNodeId(nodeId) ?: NodeDictionary(nodeId, emptyArray())

    /** The memory with [dictionaries] replacing those of the same nodes. */
    fun withDictionaries(dictionaries: Collection<NodeDictionary>): GraphMemory {
        val replaced = dictionaries.associateBy { it.nodeId }
        val kept = this.dictionaries.filterNot { it.nodeId in replaced }
        return copy(dictionaries = (kept + dictionaries).toTypedArray())
    }

    /** The memory without the entries of its dictionaries. */
    fun toMetaMemory(): GraphMetaMemory = GraphMetaMemory(id, flowId, dictionaries.map { it.toMeta() })

    /** The memory as logs show it: its dictionaries and their sizes. */
    fun display(): String =
        "GraphMemory(${id.id}, flow=${flowId.id}, " +
            dictionaries.joinToString(prefix = "[", postfix = "]") { "${it.nodeId.id}: ${it.mapping.size}" } + ")"

    override fun equals(other: Any?): Boolean =
        other is GraphMemory && id == other.id && flowId == other.flowId &&
            dictionaries.contentEquals(other.dictionaries) && permissions == other.permissions

    override fun hashCode(): Int = (id.hashCode() * 31 + flowId.hashCode()) * 31 + dictionaries.contentHashCode()

    companion object {
        /** The memory of a flow that has none stored yet. */
        fun empty(flowId: FlowId): GraphMemory = GraphMemory(GraphMemoryId(0), flowId)
    }
}

/** The shape of a flow's memory: its dictionaries without their entries. */
@Serializable
data class GraphMetaMemory(
    val id: GraphMemoryId,
    val flowId: FlowId,
    val dictionaries: List<NodeDictionary>,
)
