/*
 * Builds, on each call, a completion message from the process description, the node, the
 * executor's job run and flow ids in display form, and the elapsed duration.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.core.graph.node.compiled.CompiledNode
import kotlin.time.Duration

class NodeQueryExecutorClosure(
    private val duration: Duration,
    private val processDescription: String,
    private val node: CompiledNode,
    private val executor: NodeQueryExecutor,
) : () -> Any {
    override fun invoke(): Any {
        return "Finished $processDescription $node, ${executor.jobRunId.display()}, ${executor.flowId.display()}: time $duration"
    }
}
