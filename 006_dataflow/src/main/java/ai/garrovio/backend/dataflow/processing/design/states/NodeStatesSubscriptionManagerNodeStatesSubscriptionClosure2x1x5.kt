/*
 * Logs each new node state at a level that depends on its type: warn for Warn and UnlinkedNode
 * errors, error for other error kinds, and info for non-error states.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.ErrorNodeStateKind
import ai.garrovio.types.graph.NodeState

internal class NodeStatesSubscriptionManagerNodeStatesSubscriptionClosure2x1x5 : suspend (NodeState) -> Unit {
    override suspend fun invoke(state: NodeState) {
        // special logging for error states
        val errorMsg = "New (${state.currentStatus}) state: version = ${state.version} for $state"
        when (state) {
            is ErrorNodeState -> when (state.errorKind) {
                ErrorNodeStateKind.Warn -> NodeStatesSubscriptionManager.logger.warn { errorMsg }
                ErrorNodeStateKind.UnlinkedNode -> NodeStatesSubscriptionManager.logger.warn { errorMsg }
                else -> NodeStatesSubscriptionManager.logger.error { errorMsg }
            }

            else -> NodeStatesSubscriptionManager.logger.info { errorMsg }
        }
    }
}
