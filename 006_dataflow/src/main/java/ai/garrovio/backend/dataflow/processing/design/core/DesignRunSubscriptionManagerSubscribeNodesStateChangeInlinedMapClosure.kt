package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.types.graph.NodeState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The node states of [upstream], each marked as sampled when a predecessor holds a sampled result. */
internal class DesignRunSubscriptionManagerSubscribeNodesStateChangeInlinedMapClosure(
    private val upstream: Flow<NodeState>,
    private val subscriptionManager: DesignRunSubscriptionManager,
) : Flow<NodeState> {
    override suspend fun collect(collector: FlowCollector<NodeState>) {
        upstream.collect { state -> collector.emit(subscriptionManager.checkNodeHasBeenSampled(state)) }
    }
}
