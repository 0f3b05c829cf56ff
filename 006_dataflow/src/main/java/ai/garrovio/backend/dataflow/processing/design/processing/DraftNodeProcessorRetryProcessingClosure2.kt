/*
 * Lazily builds the log message for a node that failed processing twice, using the cause's message
 * when present and otherwise the exception itself.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.errors.ReprocessNodeException
import ai.garrovio.core.graph.node.compiled.CompiledNode

class DraftNodeProcessorRetryProcessingClosure2(
    private val node: CompiledNode,
    private val exception: ReprocessNodeException,
) : () -> Any {
    override fun invoke() = "Node ${node.declaration.logName()} was not processed twice, " +
        "error: ${exception.cause?.message ?: exception}"
}
