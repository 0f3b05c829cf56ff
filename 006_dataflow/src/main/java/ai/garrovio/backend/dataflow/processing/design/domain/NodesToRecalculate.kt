/*
 * Carries one recalculation request: the compiled graph with its tracking and memory, the ordered
 * nodes to recompute, the draft nodes and the Reason.
 */
package ai.garrovio.backend.dataflow.processing.design.domain

import ai.garrovio.backend.dataflow.processing.design.errors.Reason
import ai.garrovio.graph.declarations.GraphTracking
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.identifiers.NodeId

data class NodesToRecalculate(
    val compiledGraph: CompiledGraph,
    val graphTracking: GraphTracking,
    val memory: GraphMemory,
    val draftNodes: Set<NodeId>,
    val nodes: List<NodeId>,
    val reason: Reason,
    val processingId: String = idGenerator.generateId(),
    val refreshGraph: Boolean = false
)
