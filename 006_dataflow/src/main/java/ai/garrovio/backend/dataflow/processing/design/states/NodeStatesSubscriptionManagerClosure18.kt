/*
 * Produces on invocation a message naming a new stale node state, using the captured
 * StaleNodeState's string form.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.StaleNodeState

internal class NodeStatesSubscriptionManagerClosure18(
    private val newState: StaleNodeState,
) : () -> String {

    override fun invoke(): String {
        return "Set new stale node state: $newState"
    }
}
