package ai.garrovio.graph.declarations

import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.types.identifiers.NodeId

/** The nodes on the way from the starting node [source] through a node: [nodes] (the start included). */
data class GraphBranch(
    val source: List<CompiledNode>,
    val nodes: List<CompiledNode>,
)

/**
 * What depends on what in a compiled graph: for each node, the nodes it reads from (its predecessors,
 * at any distance) and the nodes that read from it (its successors).
 */
class GraphTracking(
    private val nodes: Map<NodeId, CompiledNode>,
    private val inputs: Map<NodeId, List<NodeId>>,
) {
    private val outputs: Map<NodeId, List<NodeId>> = buildMap<NodeId, MutableList<NodeId>> {
        inputs.forEach { (node, nodeInputs) -> nodeInputs.forEach { getOrPut(it) { mutableListOf() }.add(node) } }
    }

    private fun reach(start: NodeId, edges: Map<NodeId, List<NodeId>>): LinkedHashSet<NodeId> {
        val seen = LinkedHashSet<NodeId>()
        val stack = ArrayDeque(edges[start].orEmpty())
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            if (seen.add(id)) stack.addAll(edges[id].orEmpty())
        }
        return seen
    }

    private fun Collection<NodeId>.compiled(): List<CompiledNode> = mapNotNull { nodes[it] }

    /** The nodes [nodeId] reads from, directly or not. */
    fun allPredecessors(nodeId: NodeId): List<CompiledNode> = reach(nodeId, inputs).compiled()

    /** The nodes that read from [nodeId], directly or not. */
    fun allSuccessors(nodeId: NodeId): List<CompiledNode> = reach(nodeId, outputs).compiled()

    /**
     * A branch for each starting node [nodeId] reads from (or [nodeId] itself when it is one): the nodes
     * between that start and [nodeId], [nodeId], and the nodes that read from [nodeId].
     */
    fun getBranchesByNodeId(nodeId: NodeId): List<GraphBranch> {
        val predecessors = reach(nodeId, inputs)
        val successors = reach(nodeId, outputs)
        val starts = (predecessors + nodeId).filter { inputs[it].isNullOrEmpty() }
        return starts.mapNotNull { start ->
            val startNode = nodes[start] ?: return@mapNotNull null
            val between = if (start == nodeId) emptySet() else reach(start, outputs).intersect(predecessors)
            val ordered = nodes.keys.filter { it == start || it in between || it == nodeId || it in successors }
            GraphBranch(listOf(startNode), ordered.distinct().compiled())
        }
    }
}
