/*
 * Builds, when invoked, a message saying that the last known state of the captured node is being
 * resent, naming both the node and its state.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId

internal class NodeStatesSubscriptionManagerClosure5(
    private val nodeId: NodeId,
    private val nodeState: NodeState,
) : () -> String {

    override fun invoke(): String {
        return "Resend last node state for $nodeId: $nodeState"
    }
}
