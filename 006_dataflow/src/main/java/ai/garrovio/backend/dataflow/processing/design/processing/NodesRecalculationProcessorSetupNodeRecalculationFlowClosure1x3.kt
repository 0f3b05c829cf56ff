/*
 * Runs when a recalculation finishes. It logs the flow name and reason, and then, unless the graph
 * is refreshed, gathers the successors of the requested nodes. It resets each successor's table
 * data cache and passes the same set to batchNodeStates with true.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.types.identifiers.NodeId

internal class NodesRecalculationProcessorSetupNodeRecalculationFlowClosure1x3(
    private val processor: NodesRecalculationProcessor,
    private val flowName: String
) : suspend (NodesToRecalculate) -> Unit {
    override suspend fun invoke(nodesToRecalculate: NodesToRecalculate) {
        NodesRecalculationProcessor.logger.info { "Finish nodes recalculation $flowName: ${nodesToRecalculate.reason}" }
        // do not reset the table cache if the graph is refreshed
        if (!nodesToRecalculate.refreshGraph) {
            // Holds the ids of successors already collected, so a requested node found among them
            // is not expanded again.
            val visited = mutableSetOf<NodeId>()
            val nodes = nodesToRecalculate.nodes
                .flatMapTo(hashSetOf()) {
                    // Example: for requested A then B, with B a successor of A, B yields an empty
                    // set; for B then A, both are expanded.
                    if (visited.contains(it)) emptySet()
                    else nodesToRecalculate.graphTracking
                        .allSuccessors(it)
                        .onEach { node -> visited.add(node.id) }
                        .mapTo(hashSetOf()) { nodeTracking -> nodeTracking.nodeReference }
                }
            // The hash set removes duplicate references, so each cache is reset at most once here.
            nodes.forEach { nodeReference -> processor.designTableLoader.resetTableDataCache(nodeReference.nodeId) }
            processor.nodeStatesStorage.batchNodeStates(nodes, true)
        }
    }
}
