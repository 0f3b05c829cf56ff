package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.core.graph.algorithms.IDirectedGraph
import ai.garrovio.core.graph.algorithms.dfs
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.NodeId

class NodeQueryExecutor {

    private fun IDirectedGraph<CompiledNode>.getIncoming(): Map<NodeId, Collection<CompiledNode>> {
        val incomingMap = nodes.associate { it.id to mutableListOf<CompiledNode>() }
        nodes.forEach { n ->
            val outgoing = outgoing(n)
            outgoing.forEach { target ->
                val declaredNodes =
                    incomingMap[target.id] ?: throw IllegalArgumentException("No input declared nodes for ${target.id}")
                declaredNodes.add(n)
            }
        }
        return incomingMap
    }

    private fun countNodeAppearanceInDestination(
        allNodes: Collection<CompiledNode>,
        allPersistentNodes: Collection<CompiledNode>,
        directedGraph: IDirectedGraph<CompiledNode>
    ): Map<NodeId, Int> {
        val processed: MutableSet<CompiledNode> = hashSetOf()
        val nodeAppearanceInDestination = allNodes.associateTo(LinkedHashMap()) { it.id to 0 }

        allPersistentNodes.forEach { dest ->
            dfs(
                directedGraph,
                dest to null,
                processed,
                NodeQueryExecutorCountNodeAppearanceInDestinationClosure1x1(nodeAppearanceInDestination),
                {},
                NodeQueryExecutorCountNodeAppearanceInDestinationClosure1x3
            )

            processed.clear()
        }

        return nodeAppearanceInDestination
    }

    private data class MaterializationThread(
        val nodeToMaterialize: CompiledNode,
        val exclusiveParents: List<CompiledNode>
    )

    private data class ThreadsForSeparateExecution(
        val threads: List<MaterializationThread>,
    )

    /**
     * In the ordered list of all threads we separate them in different batches: each batch starts with the next
     * thread and contains the following threads up to the next thread with an external call node among its
     * exclusive parents, excluded.
     */
    private fun List<MaterializationThread>.separateExecutions(): List<ThreadsForSeparateExecution> {
        val threadsToProcess =
            toMutableList()
        val separateExecutions = mutableListOf<ThreadsForSeparateExecution>()
        while (threadsToProcess.isNotEmpty()) {
            val firstOrExternal = listOf(threadsToProcess.removeFirst())
            val beforeNextExternalNode = threadsToProcess.takeWhile { thread ->
                thread.exclusiveParents.all { it !is DeclaredExternalCallsNode }
            }
            separateExecutions.add(ThreadsForSeparateExecution(firstOrExternal + beforeNextExternalNode))
            threadsToProcess.removeAll(beforeNextExternalNode)
        }
        return separateExecutions
    }

    private fun List<RuntimeExecutor>.setTimezone(
        flowSettings: FlowSettings,
        connector: Connector
    ): List<RuntimeExecutor> {
        val timezone = flowSettings.dateTime().timeZone
        val setTimezoneStatement = connector.db.setTimezoneQuery(timezone)?.let {
            SQLRuntimeItem(
                it,
                "Setting timezone to $timezone"
            )
        }
        return if (setTimezoneStatement != null) {
            listOf(
                SQLRuntimeExecutor(
                    listOf(
                        setTimezoneStatement
                    )
                )
            ) + this
        } else this
    }
}
