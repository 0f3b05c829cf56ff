/*
 * Stateless singleton that maps a node to its id, such as when collecting ids from nodes.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.identifiers.NodeId

internal object DesignRunUpdateManagerUpdateGraphDeclarationClosure3 : (Node) -> NodeId {
    override fun invoke(node: Node): NodeId = node.id
}
