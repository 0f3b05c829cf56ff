/*
 * A predicate that is true only for SourceNode instances, and false for null or anything else.
 */
package ai.garrovio.backend.export

import ai.garrovio.graph.nodes.SourceNode

object FlowDbtExporterGetDbtQueriesAndSourcesInlinedGetNodesByTypeClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is SourceNode
}
