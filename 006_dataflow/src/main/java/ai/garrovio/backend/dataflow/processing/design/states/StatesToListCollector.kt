package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.FlowCollector

// wraps every incoming node state into a single-element list
class StatesToListCollector(
    private val downstream: FlowCollector<List<NodeState>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(listOf(value as NodeState))
    }
}
