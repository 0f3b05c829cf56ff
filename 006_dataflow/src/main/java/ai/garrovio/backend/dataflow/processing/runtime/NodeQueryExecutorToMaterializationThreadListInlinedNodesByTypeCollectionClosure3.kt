/*
 * A predicate that is true only for DeclaredAddExpressionFieldNode instances; null and every other
 * type give false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode

object NodeQueryExecutorToMaterializationThreadListInlinedNodesByTypeCollectionClosure3 : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredAddExpressionFieldNode
}
