/*
 * A predicate that is true only for DeclaredEditableSourceNode instances; null and every other
 * type give false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode

object NodeQueryExecutorToMaterializationThreadListInlinedNodesByTypeCollectionClosure2 : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredEditableSourceNode
}
