/*
 * A Reason that names a subflow node, building its text "As subflow(<id>)" from the node's id each
 * time it is read.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode

data class AsSubflow(
    val node: DeclaredSubflowNode,
) : Reason {
    override val reason: String get() = "As subflow(${node.id})"
}
