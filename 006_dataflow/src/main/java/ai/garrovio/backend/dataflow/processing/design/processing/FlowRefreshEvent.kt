/*
 * Describes a flow refresh request: a reason, whether to rebuild the graph, and nodes forced to
 * recalculate, with none by default.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.types.identifiers.NodeId

internal data class FlowRefreshEvent(
    val reason: String,
    val refreshGraph: Boolean,
    val nodesToForceRecalculation: Set<NodeId> = emptySet(),
)
