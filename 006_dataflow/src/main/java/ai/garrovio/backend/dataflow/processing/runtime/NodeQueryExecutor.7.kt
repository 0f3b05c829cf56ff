package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.core.graph.algorithms.IBranchedDirectedGraph
import ai.garrovio.core.graph.algorithms.dfs
import ai.garrovio.core.graph.algorithms.topologicalSortReversed
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredFollowUpNode
import ai.garrovio.types.identifiers.NodeId

class NodeQueryExecutor(
    private val jobRunErrorHandler: JobRunErrorHandler,
) {
    /**
     * Splits the graph into materialization threads: each thread holds a persistent node
     * and the nodes leading to it, in topological order.
     */
    private suspend fun toMaterializationThreadList(graph: CompiledGraph): List<MaterializationThread> {
        val directedGraph = graph.asDirectedGraph()
        val persistentNodes = graph.allNodes.asSequence().filterIsInstance<DeclaredFollowUpNode>().toList()
        val externalAPINodes = graph.allNodes.asSequence().filterIsInstance<DeclaredExternalCallsNode>()
        val incoming = directedGraph.getIncoming()
        val nodeAppearanceInDestination = countNodeAppearanceInDestination(graph.allNodes, persistentNodes, directedGraph)

        val compiledNodesId = directedGraph.nodes.map { it.id }

        // forks that have more than one incoming edge and appear in the destination of more than one persistent node
        val forksToMaterialize =
            compiledNodesId.filter { nodeId ->
                incoming[nodeId].orEmpty().size > 1 &&
                    (nodeAppearanceInDestination[nodeId] ?: 0) > 1
            }

        val externalAPIParents =
            compiledNodesId.filter { id ->
                externalAPINodes.any { it is DeclaredFollowUpNode && it.dependsOnTable.referenceId == id }
            }

        val emptyEditableSourceNodes =
            graph.allNodes
                .asSequence()
                .filterIsInstance<DeclaredEditableSourceNode>()
                .toList()
                .filter { it.isEmpty() }
                .map { it.id }

        val intermediateMaterialization = forksToMaterialize + externalAPIParents + emptyEditableSourceNodes

        val processed = HashSet<NodeId>()
        val subtreeMaps = mutableListOf<Map<NodeId, ArrayDeque<NodeId>>>()

        val addExpressionNodes =
            graph.allNodes
                .asSequence()
                .filterIsInstance<DeclaredAddExpressionFieldNode>()
                .toList()

        for (dest in addExpressionNodes) {
            val graphSubtrees: MutableMap<NodeId, ArrayDeque<NodeId>> = linkedMapOf()
            (directedGraph as IBranchedDirectedGraph<CompiledNode>).dfs(
                dest to dest.id,
                processed,
                { n, s -> if (n.id in intermediateMaterialization) n.id else s },
                { },
                { n, s -> graphSubtrees.getOrPut(s) { ArrayDeque() }.add(n.id) },
            )
            subtreeMaps.add(graphSubtrees)
        }
        val persistentNodeIdWithPreviousNodeIdsListMap = subtreeMaps.flatMap { it.toList() }.toMap()

        val sortedPersistentNodeIdWithPreviousNodeIdsList =
            directedGraph
                .topologicalSortReversed()
                .mapNotNull { n ->
                    persistentNodeIdWithPreviousNodeIdsListMap[n.id]?.let { l -> n.id to l }
                }

        return sortedPersistentNodeIdWithPreviousNodeIdsList.map { (persistentNodeId, persistentWithPreviousIds) ->
            val nodes = persistentWithPreviousIds.asReversed().map { graph.nodeById(it) }
            val previousWithPersistentNodes = mutableListOf<CompiledNode>()
            for (node in nodes) {
                val nodeToAdd =
                    if (node.hasErrors) {
                        jobRunErrorHandler.handleNodeError(node, graph)
                    } else {
                        node
                    }
                nodeToAdd?.let {
                    previousWithPersistentNodes.add(it)
                }
            }
            val persistentNode = graph.nodeById(persistentNodeId)
            MaterializationThread(persistentNode, previousWithPersistentNodes)
        }
    }
}
