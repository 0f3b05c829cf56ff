package ai.garrovio.graph

import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A change of one node of a graph; [node] is the node as the change leaves it (as it was, for a removal). */
@Serializable
sealed class NodeChange {
    abstract val node: Node

    val nodeId: NodeId get() = node.id

    @Serializable
    @SerialName("Added")
    data class Added(override val node: Node, val draft: Boolean = false) : NodeChange()

    @Serializable
    @SerialName("Modified")
    data class Modified(val previous: Node, override val node: Node) : NodeChange()

    @Serializable
    @SerialName("Removed")
    data class Removed(override val node: Node) : NodeChange()

    /** The node is no longer a draft. */
    @Serializable
    @SerialName("Applied")
    data class Applied(override val node: Node) : NodeChange()

    /** The node became a draft. */
    @Serializable
    @SerialName("Drafted")
    data class Drafted(override val node: Node) : NodeChange()
}

/** The changes a [GraphTransaction] made to the graph of epoch [baseEpoch], in the order they were made. */
@Serializable
data class TransactionChangeSet(
    val changes: List<NodeChange> = emptyList(),
    val baseEpoch: Int = 0,
) {
    fun isEmpty(): Boolean = changes.isEmpty()

    fun isNotEmpty(): Boolean = changes.isNotEmpty()

    fun changesCount(): Int = changes.size

    /** The changes of nodes that existed before and still exist, with their new settings. */
    fun modified(): List<NodeChange> = changes.filterIsInstance<NodeChange.Modified>()

    /** [graph] with these changes made, its epoch grown by [epochIncrement] when there are changes. */
    fun applyTo(graph: GraphDeclaration, epochIncrement: Int = 1): GraphDeclaration {
        if (isEmpty()) return graph
        val nodes = LinkedHashMap(graph.nodes)
        val drafts = LinkedHashMap(graph.draftNodes)
        changes.forEach { change ->
            val id = change.nodeId
            when (change) {
                is NodeChange.Added -> {
                    nodes[id] = change.node
                    if (change.draft) drafts[id] = DraftNode()
                }
                is NodeChange.Modified -> if (id in nodes) nodes[id] = change.node
                is NodeChange.Removed -> {
                    nodes.remove(id)
                    drafts.remove(id)
                }
                is NodeChange.Applied -> drafts.remove(id)
                is NodeChange.Drafted -> if (id in nodes) drafts[id] = DraftNode()
            }
        }
        return GraphDeclaration(nodes, drafts, graph.epoch + epochIncrement)
    }

    companion object {
        val empty = TransactionChangeSet()
    }
}

/**
 * Changes to a graph, made on a working copy of [base] and recorded as a [TransactionChangeSet]: add,
 * change, remove nodes, and make them drafts or apply them. A node changed twice gives one change.
 */
class GraphTransaction(private val base: GraphDeclaration) {
    private val nodes = LinkedHashMap(base.nodes)
    private val drafts = LinkedHashMap(base.draftNodes)
    private val changes = LinkedHashMap<NodeId, MutableList<NodeChange>>()

    val allNodes: Collection<Node> get() = nodes.values

    fun nodeByIdOrNull(id: NodeId): Node? = nodes[id]

    fun nodeById(id: NodeId): Node = nodes[id] ?: throw NoSuchElementException("Node ${id.id} is not in the graph")

    fun isDraft(id: NodeId): Boolean = id in drafts

    fun addNode(node: Node, draft: Boolean = false) {
        require(node.id !in nodes) { "Node ${node.id.id} is already in the graph" }
        nodes[node.id] = node
        if (draft) drafts[node.id] = DraftNode()
        record(NodeChange.Added(node, draft))
    }

    /** Replaces the node of the same id by [node]; nothing is recorded when it does not change. */
    fun updateNode(node: Node) {
        val previous = nodeById(node.id)
        if (previous == node) return
        nodes[node.id] = node
        val added = changes[node.id]?.firstOrNull() as? NodeChange.Added
        if (added != null) changes[node.id]!![0] = added.copy(node = node)
        else record(NodeChange.Modified(previous, node))
    }

    /** Replaces the node [id] by [transform] of it. */
    fun modifyNode(id: NodeId, transform: (Node) -> Node) = updateNode(transform(nodeById(id)))

    fun removeNode(id: NodeId) {
        val node = nodes.remove(id) ?: return
        drafts.remove(id)
        if (changes[id]?.firstOrNull() is NodeChange.Added) changes.remove(id)
        else record(NodeChange.Removed(node))
    }

    /** Applies the draft node [id]: it is run in full and by job runs again. */
    fun applyNode(id: NodeId) {
        if (drafts.remove(id) != null) record(NodeChange.Applied(nodeById(id)))
    }

    private fun record(change: NodeChange) {
        val list = changes.getOrPut(change.nodeId) { mutableListOf() }
        val last = list.lastOrNull()
        if (last is NodeChange.Modified && change is NodeChange.Modified) list[list.lastIndex] = last.copy(node = change.node)
        else list.add(change)
    }

    /** What was changed, the changes of each node kept together. */
    fun changeSet(): TransactionChangeSet = TransactionChangeSet(changes.values.flatten(), base.epoch)

    /** The graph as changed, its epoch unchanged. */
    fun graph(): GraphDeclaration = GraphDeclaration(LinkedHashMap(nodes), LinkedHashMap(drafts), base.epoch)
}

/** Changes to the memory of a flow: the dictionaries in [dictionaries] replace those of their nodes. */
@Serializable
data class MemoryChangeSet(val dictionaries: List<NodeDictionary> = emptyList()) {
    constructor(dictionary: NodeDictionary) : this(listOf(dictionary))

    val nodesWithChangedDictionaries: Set<NodeId> get() = dictionaries.mapTo(LinkedHashSet()) { it.nodeId }

    fun isEmpty(): Boolean = dictionaries.isEmpty()

    fun isNotEmpty(): Boolean = dictionaries.isNotEmpty()

    fun changesCount(): Int = dictionaries.size

    fun apply(memory: GraphMemory): GraphMemory = if (isEmpty()) memory else memory.withDictionaries(dictionaries)

    /** The same changes without the dictionaries' entries, as they are sent to the front end. */
    fun toMeta(): MemoryChangeSet = MemoryChangeSet(dictionaries.map { it.toMeta() })

    companion object {
        val empty = MemoryChangeSet()
    }
}

/** Changes to a flow's graph and to its memory, committed together. */
@Serializable
data class GraphAndMemoryChangeSet(
    val graphChangeSet: TransactionChangeSet,
    val memoryChangeSet: MemoryChangeSet = MemoryChangeSet.empty,
) {
    fun isEmpty(): Boolean = graphChangeSet.isEmpty() && memoryChangeSet.isEmpty()
}

/** Makes the graph elements that the repositories and the importers build from stored nodes. */
class ElementFactory {
    /**
     * The graph of [nodes], with the drafts of [draftNodes] that are among them. Two nodes with one id
     * are an error.
     */
    fun createGraphDeclaration(nodes: List<Node>, draftNodes: Map<NodeId, DraftNode> = emptyMap()): GraphDeclaration {
        val duplicates = nodes.groupBy { it.id }.filterValues { it.size > 1 }.keys
        require(duplicates.isEmpty()) { "Nodes with the same id: ${duplicates.joinToString { it.id }}" }
        val ids = nodes.mapTo(HashSet()) { it.id }
        return GraphDeclaration.of(nodes, draftNodes.filterKeys { it in ids })
    }
}
