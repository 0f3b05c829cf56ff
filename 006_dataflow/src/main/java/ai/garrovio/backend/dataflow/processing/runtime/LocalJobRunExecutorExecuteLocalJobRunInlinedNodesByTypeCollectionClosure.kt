/*
 * Type predicate that is true only for ArtefactProvider instances; null and any other type give
 * false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.provider.ArtefactProvider

object LocalJobRunExecutorExecuteLocalJobRunInlinedNodesByTypeCollectionClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is ArtefactProvider
    }
}
