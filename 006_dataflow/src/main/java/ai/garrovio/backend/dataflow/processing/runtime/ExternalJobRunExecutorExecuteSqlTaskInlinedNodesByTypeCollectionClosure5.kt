package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.provider.ArtefactProvider

/**
 * Singleton predicate that returns true only when its argument is an ArtefactProvider; null yields
 * false.
 */
internal object ExternalJobRunExecutorExecuteSqlTaskInlinedNodesByTypeCollectionClosure5 : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is ArtefactProvider
}
