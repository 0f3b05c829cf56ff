/*
 * Turns one compiled graph node into the Query that computes it by choosing a handler on a
 * RuntimeNodeQueryManager from the node's runtime type. The manager is the dispatcher's only
 * state. Everything a handler needs comes from the RuntimeNodeQueryContext passed to each call.
 * Each branch unpacks only the context fields its handler takes, drawn from dependsOn, nodeTable,
 * db, expressionCompiler, flowSettings and graph. Node types with no query form end in an
 * IllegalStateException instead of a Query.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode

/**
 * Dispatches a compiled node to the matching [RuntimeNodeQueryManager] handler.
 */
class RuntimeNodeQueryDispatcher(private val manager: RuntimeNodeQueryManager) {

    /**
     * This is a suspend function, so it must run inside a coroutine. It returns the Query built by
     * the chosen manager handler unchanged. Database and file sources share executeSourceNode and
     * differ only in how the source table is obtained first. getDatabaseSourceTable uses the
     * database's identifierManager. getFileSourceTable is told through isLocalEmbeddedDB whether
     * the database is embedded. The standardize handler also gets db.isEmbedded as its last
     * argument. Sort, slice fields, window expression and destination handlers get only dependsOn
     * and the node. The materialized handler gets dependsOn alone, without the node.
     */
    suspend fun query(context: RuntimeNodeQueryContext): Query {
        // Branches are tested top to bottom, and the first matching type wins. If one listed node
        // type extends another, the earlier branch takes it. So a branch for a subtype has to sit
        // above any branch for its supertype, for example relative to DeclaredSubflowNode or
        // DeclaredDestinationNode further down. DeclaredExternalCallsNode gets its own message,
        // but both it and any unlisted type reach Kotlin's error(). That throws
        // IllegalStateException with the node's toString in the message. Because of the else
        // branch, a node type added without its own branch compiles fine and fails only at run
        // time.
        return when (val node = context.node) {
            is DeclaredAddExpressionFieldNode -> manager.executeAddExpressionFieldNode(
                context.dependsOn,
                context.nodeTable,
                node,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredDatabaseDestinationNode -> manager.executeDatabaseDestinationNode(
                context.dependsOn,
                context.nodeTable,
                node,
                context.db,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredDatabaseSourceNode -> manager.executeSourceNode(
                node,
                manager.getDatabaseSourceTable(node, context.db.identifierManager),
                context.nodeTable,
                context.db,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredEditableSourceNode -> manager.executeEditableSourceNode(
                node,
                context.nodeTable
            )

            is DeclaredFileSourceNode -> manager.executeSourceNode(
                node,
                manager.getFileSourceTable(
                    isLocalEmbeddedDB = context.db.isEmbedded,
                    node = node
                ),
                context.nodeTable,
                context.db,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredFilterNode -> manager.executeFilterNode(context.dependsOn,
                context.nodeTable,
                node,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredGroupByNode -> manager.executeGroupByNode(
                context.dependsOn,
                context.nodeTable,
                node,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredJoinNode -> manager.executeJoinNode(
                context.dependsOn,
                context.nodeTable,
                node,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredNativeSQLNode -> manager.executeNativeSQLNode(
                context.nodeTable,
                node,
                context.db
            )

            is DeclaredNestArrayNode -> manager.executeNestArrayNode(
                context.dependsOn,
                node,
                context.expressionCompiler
            )

            is DeclaredNestObjectNode -> manager.executeNestObjectNode(
                context.dependsOn,
                node,
                context.expressionCompiler
            )

            is DeclaredPivotNodeValuesAreColumns -> manager.executePivotNodeValuesAreColumns(
                context.dependsOn,
                context.nodeTable,
                node,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredPivotNodeValuesAreRows -> manager.executePivotNodeValuesAreRows(
                context.dependsOn,
                context.nodeTable,
                node,
                context.expressionCompiler,
                context.flowSettings
            )

            is DeclaredRemoveDuplicatesNode -> manager.executeRemoveDuplicatesNode(
                context.dependsOn,
                context.nodeTable,
                node
            )

            is DeclaredSliceFieldsNode -> manager.executeSliceFieldsNode(context.dependsOn, node)
            is DeclaredSortNode -> manager.executeSortNode(context.dependsOn, node)

            is DeclaredStandardizeNode -> manager.executeStandardizeNode(
                context.dependsOn,
                node, context.nodeTable,
                context.expressionCompiler,
                context.flowSettings,
                context.db.isEmbedded
            )

            is DeclaredSubflowSourceNode -> manager.executeSubflowSourceNode(node)
            is DeclaredSubflowNode -> manager.executeSubflowNode(context.graph, node)

            is DeclaredUnionNode -> manager.executeUnionNode(
                context.dependsOn,
                context.nodeTable,
                node
            )

            is DeclaredUnnestNode -> manager.executeUnnestNode(
                context.dependsOn,
                node,
                context.expressionCompiler
            )

            is DeclaredUnpivotNode -> manager.executeUnpivotNode(
                context.dependsOn,
                context.nodeTable,
                node
            )

            is DeclaredWindowExpressionNode -> manager.executeWindowExpressionNode(context.dependsOn, node)
            is DeclaredMaterializedNode -> manager.executeMaterializedNode(context.dependsOn)
            is DeclaredDestinationNode -> manager.executeDestinationNode(context.dependsOn, node)

            is DeclaredExternalCallsNode -> error("Node query can't be calculated for $node")

            else -> error("not supported node type: $node")
        }
    }
}
