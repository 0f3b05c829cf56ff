package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory

/**
 * Data class holding the state of a DesignRunInstance.
 */
data class DesignRunInstanceState(
    val flowState: FlowGraphWithMemory,
    val compiledGraph: CompiledGraph,
    val lastCompiledEpoch: Int = -1,
    val lastCompiledFlowSettingsHash: Int = 0,
)
