/*
 * Predicate that is true only for DeclaredEditableSourceNode instances; null and other types give
 * false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode

object JobRunInstanceSetupPayloadInlinedNodesByTypeCollectionClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is DeclaredEditableSourceNode
    }
}
