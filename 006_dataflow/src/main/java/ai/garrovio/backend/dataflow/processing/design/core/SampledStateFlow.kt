/*
 * Gives a flow whose collection routes every source state through the manager's sampling check by
 * wrapping the caller's collector in SampledStateCollector.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SampledStateFlow(
    private val source: Flow<NodeState>,
    private val manager: DesignRunSubscriptionManager,
) : Flow<NodeState> {

    override suspend fun collect(collector: FlowCollector<NodeState>) {
        // Each collect call collects the source again with a new wrapping collector.
        source.collect(SampledStateCollector<NodeState>(collector, manager))
    }
}
