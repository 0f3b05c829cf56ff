package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode

/**
 * Singleton predicate that returns true only when its argument is a DeclaredMaterializedNode; null
 * yields false.
 */
internal object ExternalJobRunExecutorExecuteSqlTaskInlinedNodesByTypeCollectionClosure3 : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredMaterializedNode
}
