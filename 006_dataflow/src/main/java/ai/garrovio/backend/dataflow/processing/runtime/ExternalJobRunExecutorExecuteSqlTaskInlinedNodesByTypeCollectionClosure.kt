package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredChartNode

/**
 * Singleton predicate that returns true only when its argument is a DeclaredChartNode; null yields
 * false.
 */
internal object ExternalJobRunExecutorExecuteSqlTaskInlinedNodesByTypeCollectionClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is DeclaredChartNode
}
