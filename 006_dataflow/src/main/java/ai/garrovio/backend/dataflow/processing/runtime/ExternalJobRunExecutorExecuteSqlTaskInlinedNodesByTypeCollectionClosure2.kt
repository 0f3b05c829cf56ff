package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode

/**
 * Singleton predicate that returns true only when its argument is a
 * DeclaredDatabaseDestinationNode; null yields false.
 */
internal object ExternalJobRunExecutorExecuteSqlTaskInlinedNodesByTypeCollectionClosure2 : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredDatabaseDestinationNode
}
