package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.common.createConfig
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode

class NodeQueryExecutor {
    private suspend fun generateExecutor(
        prevNodesList: List<CompiledNode>,
        node: CompiledNode,
        containsViews: Boolean,
        tableCreationConfig: TableCreationConfig,
        compiledGraph: CompiledGraph,
        connector: Connector,
        systemDropSQL: MutableList<String>,
        destinationDropSQL: MutableList<String>
    ): RuntimeExecutor? {
        val queries = mutableListOf<NodeQuery>()
        prevNodesList.forEachIndexed { j, prevNode ->
            val isExternalCalls = prevNode is DeclaredExternalCallsNode
            if (isExternalCalls) {
                assert(j == 0) { "DeclaredExternalCallsNode should be processed first in its thread" }
            }

            val isExternalCallsSource = node is DeclaredExternalCallsNode
            val isEmptyEditableSource = (node as? DeclaredEditableSourceNode)?.isEmpty() == true
            // The root node itself, external calls and empty editable sources get persistent tables
            val persistentNode = prevNode == node || isExternalCallsSource || isExternalCalls || isEmptyEditableSource
            val nodeTableCreationConfig = createConfig(node, persistentNode, containsViews, tableCreationConfig)
            val query = generateNodeQueryOrRun(
                compiledGraph,
                prevNode,
                connector,
                nodeTableCreationConfig
            )
            if (prevNode != node) {
                systemDropSQL.addAll(query?.tableDropSQL ?: emptyList())
            }
            query?.let { queries.add(it) }
        }

        if (node is DeclaredExternalCallsNode) return null

        val persistentQuery = queries.find { it.node.id == node.id } ?: error("No generated SQL for root node: ${node.id}")

        val (executor, internalDropSQL, destinationTableDropSQL) =
            toSQLRuntimeExecutor(node, persistentQuery, queries, compiledGraph, connector, containsViews, tableCreationConfig)
        systemDropSQL.addAll(internalDropSQL)
        destinationDropSQL.addAll(destinationTableDropSQL)
        return executor
    }
}
