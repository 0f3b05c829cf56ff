package ai.garrovio.core.graph.algorithms

import ai.garrovio.types.identifiers.NodeId

/**
 * A directed graph: its [nodes], and for each node the nodes its edges go to. In a flow graph an
 * edge goes from a node to each of its inputs, so [outgoing] gives what a node depends on.
 */
interface IDirectedGraph<N> {
    val nodes: Collection<N>

    fun outgoing(node: N): Collection<N>
}

/** A directed graph whose nodes are told apart by their [NodeId]s, so walks can keep their visited ids. */
interface IBranchedDirectedGraph<N> : IDirectedGraph<N> {
    fun nodeId(node: N): NodeId
}

/** A graph made of [nodes] and an [outgoing] function. */
class DirectedGraph<N>(
    override val nodes: Collection<N>,
    private val edges: (N) -> Collection<N>,
) : IDirectedGraph<N> {
    override fun outgoing(node: N): Collection<N> = edges(node)
}

/** A graph of nodes with ids, made of [nodes], an [outgoing] function and the id of a node. */
class BranchedDirectedGraph<N>(
    override val nodes: Collection<N>,
    private val edges: (N) -> Collection<N>,
    private val id: (N) -> NodeId,
) : IBranchedDirectedGraph<N> {
    override fun outgoing(node: N): Collection<N> = edges(node)

    override fun nodeId(node: N): NodeId = id(node)
}

/**
 * Depth-first walk from `start.first`, over the nodes not yet in [visitedStartFor] (each node walked is
 * added to it). A node's state is [prepareIncomingDto] of the node and its parent's state (the start's
 * parent state is `start.second`); [enterNode] is called when the walk reaches a node, [leaveNode] when it
 * leaves the node for its children: each node before the nodes its edges go to, in a flow graph before its inputs.
 */
fun <N, D> dfs(
    g: IDirectedGraph<N>,
    start: Pair<N, D>,
    visitedStartFor: MutableSet<N>,
    prepareIncomingDto: (node: N, fromParentDto: D) -> D,
    enterNode: (N) -> Unit,
    leaveNode: (node: N, dto: D) -> Unit,
) {
    fun visit(node: N, parentDto: D) {
        if (!visitedStartFor.add(node)) return
        val dto = prepareIncomingDto(node, parentDto)
        enterNode(node)
        leaveNode(node, dto)
        g.outgoing(node).forEach { visit(it, dto) }
    }
    visit(start.first, start.second)
}

/** [dfs] that keeps the ids of the nodes walked in [visited]. */
fun <N, D> IBranchedDirectedGraph<N>.dfs(
    start: Pair<N, D>,
    visited: MutableSet<NodeId>,
    prepareIncomingDto: (node: N, fromParentDto: D) -> D,
    enterNode: (N) -> Unit,
    leaveNode: (node: N, dto: D) -> Unit,
) {
    fun visit(node: N, parentDto: D) {
        if (!visited.add(nodeId(node))) return
        val dto = prepareIncomingDto(node, parentDto)
        enterNode(node)
        leaveNode(node, dto)
        outgoing(node).forEach { visit(it, dto) }
    }
    visit(start.first, start.second)
}

/** All nodes, each after the nodes its edges go to: in a flow graph, inputs before the nodes that read them. */
fun <N> IDirectedGraph<N>.topologicalSortReversed(): List<N> = postOrder(this, nodes)

/** The nodes of [start] and all the nodes they reach, each after the nodes its edges go to. */
fun <N> topologicalSortBranchesReversed(start: Collection<N>, g: IDirectedGraph<N>): List<N> = postOrder(g, start)

private fun <N> postOrder(g: IDirectedGraph<N>, roots: Collection<N>): List<N> {
    val visited = HashSet<N>()
    val result = ArrayList<N>()
    fun visit(node: N) {
        if (!visited.add(node)) return
        g.outgoing(node).forEach(::visit)
        result.add(node)
    }
    roots.forEach(::visit)
    return result
}
