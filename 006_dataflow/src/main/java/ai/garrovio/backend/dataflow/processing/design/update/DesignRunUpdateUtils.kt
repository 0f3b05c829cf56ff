/*
 * Looks up a node's effective rows through the query manager and fails when none exist;
 * getParentTableData applies this to a follow-up node's input node id.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.types.identifiers.NodeId

suspend fun getParentTableData(
    queries: DesignRunQueryManager,
    node: FollowUpNode,
): TableData = getTableData(queries, node.inputNode.nodeId)

suspend fun getTableData(
    queries: DesignRunQueryManager,
    nodeId: NodeId
): TableData {
    // requireNotNull throws IllegalArgumentException with this message when getEffectiveRows
    // returns null.
    return requireNotNull(queries.getEffectiveRows(nodeId)) {
        "Table data for node: $nodeId not found"
    }
}
