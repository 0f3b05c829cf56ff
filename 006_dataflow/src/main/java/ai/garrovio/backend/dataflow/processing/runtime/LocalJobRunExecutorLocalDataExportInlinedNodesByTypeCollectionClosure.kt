/*
 * Type filter that passes only DeclaredLocalFileDestinationNode instances, to pick them out of a
 * mixed collection; null yields false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode

object LocalJobRunExecutorLocalDataExportInlinedNodesByTypeCollectionClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is DeclaredLocalFileDestinationNode
    }
}
