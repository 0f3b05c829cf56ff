/*
 * Builds a log message on demand: it joins the ids of nodesToRefresh with the default comma
 * separator and adds the processor's flow display text and the reason.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.types.identifiers.NodeId

class NodesRecalculationProcessorClosure(
    private val nodesToRefresh: Set<NodeId>,
    private val processor: NodesRecalculationProcessor,
    private val reason: String
) : () -> String {

    override fun invoke(): String =
        "Queue nodes (${nodesToRefresh.joinToString { it.id }}) refresh without recompilation ${processor.flowId.display()}: $reason"
}
