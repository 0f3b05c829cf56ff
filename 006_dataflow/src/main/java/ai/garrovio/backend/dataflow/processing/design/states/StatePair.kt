/*
 * Pairs a node's current state with its previous final state, which may be null.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState

data class StatePair(
    val currentState: NodeState,
    val previousFinalState: NodeState?
)
