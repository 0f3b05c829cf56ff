/*
 * Type predicate that is true only for DeclaredChartNode instances; anything else, including null,
 * evaluates to false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.DeclaredChartNode

object LocalJobRunExecutorLocalDataExportInlinedNodesByTypeCollectionClosure2 : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is DeclaredChartNode
    }
}
