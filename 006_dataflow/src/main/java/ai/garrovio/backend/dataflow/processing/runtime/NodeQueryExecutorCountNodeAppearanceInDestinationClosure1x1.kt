/*
 * Adds one to a node's appearance count in a shared map keyed by node id, and hands the state
 * argument back unchanged.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.types.identifiers.NodeId

internal class NodeQueryExecutorCountNodeAppearanceInDestinationClosure1x1(private val nodeAppearanceInDestination: LinkedHashMap<NodeId, Int>) :
    (CompiledNode, Nothing?) -> Nothing? {
    override fun invoke(node: CompiledNode, state: Nothing?): Nothing? {
        nodeAppearanceInDestination.compute(node.id) { _, c -> incrementCount(node, c) }

        return state
    }

    /**
     * The id must already be in the map, since compute passes null for a missing key and
     * requireNotNull then throws instead of starting a count; a count of 2 becomes 3.
     */
    private fun incrementCount(node: CompiledNode, c: Int?) = requireNotNull(c) { "Node count should be present for ${node.id}" } + 1
}
