/*
 * Turns a flow of single node states into a flow of lists by wrapping the downstream collector in
 * a StatesToListCollector.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllNodeStatesAsListFlow(
    private val source: Flow<NodeState>
) : Flow<List<NodeState>> {
    override suspend fun collect(collector: FlowCollector<List<NodeState>>) {
        // Nothing is collected until a caller collects this flow, and each collect call collects
        // the source again.
        source.collect(StatesToListCollector(collector))
    }
}
