/*
 * A predicate that is true only for DeclaredDestinationNode instances; null and every other type
 * give false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode

object NodeQueryExecutorToMaterializationThreadListInlinedNodesByTypeCollectionClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredDestinationNode
}
