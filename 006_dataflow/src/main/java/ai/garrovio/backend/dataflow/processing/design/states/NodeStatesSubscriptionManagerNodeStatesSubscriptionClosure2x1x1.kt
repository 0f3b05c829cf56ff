/*
 * Turns a list of node states into a flow that emits each state in list order.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

internal class NodeStatesSubscriptionManagerNodeStatesSubscriptionClosure2x1x1 :
    suspend (List<NodeState>) -> Flow<NodeState> {
    /**
     * An empty list gives a flow that completes without emitting anything.
     */
    override suspend fun invoke(nodeStates: List<NodeState>): Flow<NodeState> = nodeStates.asFlow()
}
