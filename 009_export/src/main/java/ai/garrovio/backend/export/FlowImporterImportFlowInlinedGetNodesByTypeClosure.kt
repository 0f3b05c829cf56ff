/*
 * A predicate that is true only for DestinationNode instances, and false for null or anything
 * else.
 */
package ai.garrovio.backend.export

import ai.garrovio.graph.nodes.DestinationNode

object FlowImporterImportFlowInlinedGetNodesByTypeClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean =
        it is DestinationNode
}
