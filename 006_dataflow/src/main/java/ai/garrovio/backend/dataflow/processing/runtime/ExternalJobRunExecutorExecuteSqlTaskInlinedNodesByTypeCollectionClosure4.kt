package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode

/**
 * Singleton predicate that returns true only when its argument is a DeclaredFileDestinationNode;
 * null yields false.
 */
internal object ExternalJobRunExecutorExecuteSqlTaskInlinedNodesByTypeCollectionClosure4 : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredFileDestinationNode
}
