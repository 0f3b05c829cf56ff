/*
 * A predicate that is true only for DeclaredExternalCallsNode instances; null and every other type
 * give false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode

object NodeQueryExecutorToMaterializationThreadListInlinedNodesByTypeClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredExternalCallsNode
}
