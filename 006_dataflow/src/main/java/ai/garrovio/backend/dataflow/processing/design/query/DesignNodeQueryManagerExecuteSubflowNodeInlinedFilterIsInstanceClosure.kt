/*
 * Predicate that accepts only DeclaredSubflowDestinationNode instances, rejecting null and every
 * other value.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode

object DesignNodeQueryManagerExecuteSubflowNodeInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredSubflowDestinationNode
}
