package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode

class DesignNodeQueryManager : NodeQueryManager() {
    override fun query(
        node: DeclaredNode
    ): NodeQuery {
        return when (node) {
            is DeclaredAddExpressionFieldNode -> AddExpressionFieldNodeQuery()
            is DeclaredDatabaseSourceNode -> DatabaseSourceNodeQuery()
            is DeclaredEditableSourceNode -> EditableSourceNodeQuery()
            is DeclaredFileSourceNode -> FileSourceNodeQuery()
            is DeclaredFilterNode -> FilterNodeQuery()
            is DeclaredGroupByNode -> GroupByNodeQuery(node)
            is DeclaredJoinNode -> JoinNodeQuery()
            is DeclaredNestArrayNode -> NestArrayNodeQuery(node)
            is DeclaredNestObjectNode -> NestObjectNodeQuery(node)
            is DeclaredPivotNodeValuesAreColumns -> PivotNodeValuesAreColumnsQuery(node)
            is DeclaredPivotNodeValuesAreRows -> PivotNodeValuesAreRowsQuery(node)
            is DeclaredRemoveDuplicatesNode -> RemoveDuplicatesNodeQuery()
            is DeclaredSliceFieldsNode -> SliceFieldsNodeQuery()
            is DeclaredSortNode -> SortNodeQuery()
            is DeclaredStandardizeNode -> StandardizeNodeQuery()
            is DeclaredUnionNode -> UnionNodeQuery()
            is DeclaredUnnestNode -> UnnestNodeQuery()
            is DeclaredUnpivotNode -> UnpivotNodeQuery(node)
            is DeclaredWindowExpressionNode -> WindowExpressionNodeQuery(node)
            is DeclaredMaterializedNode -> MaterializedSourceNodeQuery(node)
            is DeclaredDestinationNode -> DestinationNodeQuery()
            else -> throw IllegalStateException("Unknown node: ${node::class}")
        }
    }
}
