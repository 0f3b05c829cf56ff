/*
 * A node visitor with the same signature as the counting one, which ignores both the node and the
 * state.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.core.graph.node.compiled.CompiledNode

internal object NodeQueryExecutorCountNodeAppearanceInDestinationClosure1x3 : (CompiledNode, Nothing?) -> Unit {
    override fun invoke(node: CompiledNode, state: Nothing?) {
        // do nothing
    }
}
