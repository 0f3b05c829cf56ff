/*
 * Routes a design-time node query to one of four DesignNodeQueryManager methods, chosen by the
 * runtime type of the node in the context. Each handler receives only the context fields it uses.
 * External-call nodes, the three subflow node kinds and native SQL nodes have dedicated handlers,
 * and every other node goes to the general query evaluation.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.design.db.AppDBStatement
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode

/**
 * Keeps no state besides the manager, so each evaluate call depends only on the context it is
 * given.
 */
class DesignNodeQueryDispatcher(
    private val manager: DesignNodeQueryManager
) {
    /**
     * The type checks run top to bottom, so a node matching none of the listed declared types
     * falls through to evaluateDesignTimeNodeQuery. Only that branch passes nodeIsDraft,
     * setFetchStatus and connector.
     */
    suspend fun evaluate(context: DesignNodeQueryContext): Sequence<AppDBStatement>? =
        when (val node = context.node) {
            is DeclaredExternalCallsNode -> manager.evaluateDesignTimeExternalApiCallNode(
                node = node,
                singleSourceInfo = context.singleSourceInfo,
                nodeTable = context.nodeTable,
                expressionCompiler = context.expressionCompiler,
                flowSettings = context.flowSettings,
                dictionary = context.dictionary
            )
            is DeclaredSubflowNode,
            is DeclaredSubflowSourceNode,
            is DeclaredSubflowDestinationNode -> manager.evaluateDesignTimeSubflowNode(
                node = node,
                singleSourceInfo = context.singleSourceInfo,
                nodeTable = context.nodeTable,
                graph = context.graph,
                memory = context.memory,
                nodeProcessingStorage = context.nodeProcessingStorage,
                parentGraph = context.parentGraph
            )
            is DeclaredNativeSQLNode -> {
                // Native SQL nodes are executed directly and yield no statements
                manager.executeNativeSQLNode(
                    sortsGetter = context.sortsGetter,
                    sourcesInfo = context.sourcesInfo,
                    node = node,
                    nodeTable = context.nodeTable
                )
                // Any value from executeNativeSQLNode is discarded. The suspending call finishes
                // before null is returned, so callers receive null only after the SQL has run.
                null
            }
            else -> manager.evaluateDesignTimeNodeQuery(
                node = node,
                singleSourceInfo = context.singleSourceInfo,
                nodeTable = context.nodeTable,
                expressionCompiler = context.expressionCompiler,
                flowSettings = context.flowSettings,
                nodeIsDraft = context.nodeIsDraft,
                setFetchStatus = context.setFetchStatus,
                connector = context.connector,
                sourcesInfo = context.sourcesInfo
            )
        }
}
