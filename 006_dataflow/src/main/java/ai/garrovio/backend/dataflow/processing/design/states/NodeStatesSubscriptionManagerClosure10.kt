/*
 * Builds, only when invoked, a message reporting a new node state from the captured NodeState
 * value.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState

internal class NodeStatesSubscriptionManagerClosure10(
    private val newState: NodeState,
) : () -> String {

    override fun invoke(): String {
        return "Set new node state: $newState"
    }
}
