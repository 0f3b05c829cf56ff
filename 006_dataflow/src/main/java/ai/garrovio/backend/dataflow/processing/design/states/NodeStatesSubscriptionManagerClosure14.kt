/*
 * Produces, each time it is invoked, a message naming a new fetching node state taken from the
 * captured value.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.FetchingNodeState

internal class NodeStatesSubscriptionManagerClosure14(
    private val newState: FetchingNodeState,
) : () -> String {

    override fun invoke(): String {
        return "Set new fetching node state: $newState"
    }
}
