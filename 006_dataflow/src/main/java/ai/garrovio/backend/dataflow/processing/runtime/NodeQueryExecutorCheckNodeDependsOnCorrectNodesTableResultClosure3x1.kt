/*
 * A no-argument function that always throws IllegalStateException, reporting a dependency on a
 * node without a progress state.
 */
package ai.garrovio.backend.dataflow.processing.runtime

internal object NodeQueryExecutorCheckNodeDependsOnCorrectNodesTableResultClosure3x1 : () -> Nothing {
    override fun invoke(): Nothing {
        error("Depends on node with no progress state")
    }
}
