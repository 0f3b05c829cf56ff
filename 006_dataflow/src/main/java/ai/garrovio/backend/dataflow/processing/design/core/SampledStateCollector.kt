/*
 * Wraps a downstream collector so that each node state first goes through the manager's sampling
 * check before it is passed on.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.FlowCollector

class SampledStateCollector<T>(
    private val unsafeFlow: FlowCollector<NodeState>,
    private val manager: DesignRunSubscriptionManager,
) : FlowCollector<NodeState> {

    override suspend fun emit(value: NodeState) {
        // Whatever the check returns is what gets forwarded, not the incoming value.
        val state = manager.checkNodeHasBeenSampled(value)
        unsafeFlow.emit(state)
    }
}
