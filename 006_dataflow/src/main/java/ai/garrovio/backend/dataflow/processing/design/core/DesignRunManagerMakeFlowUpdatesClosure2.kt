/*
 * Applies one batch of graph and memory change sets to a flow's design run and returns the results
 * as a pair. Graph changes are committed through the run's updates first. Every modified node that
 * maps to a MetaUpdateWithData is then refreshed against the newly committed graph. Memory changes
 * are applied separately. Either half of the pair is null when its list holds no non-empty change
 * set.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.GraphMetaMemory
import ai.garrovio.graph.nodes.base.MetaUpdateWithData
import ai.garrovio.types.identifiers.FlowId
import kotlinx.coroutines.CoroutineScope

internal class DesignRunManagerMakeFlowUpdatesClosure2(
    private val manager: DesignRunManager,
    private val flowId: FlowId,
    private val graphChanges: List<TransactionChangeSet>,
    private val memoryChanges: List<MemoryChangeSet>,
    private val epoch: Int,
) : suspend (CoroutineScope) -> Pair<GraphDeclaration?, GraphMetaMemory?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<GraphDeclaration?, GraphMetaMemory?> {
        val flowManagerEntry = manager.designRun(flowId)
        val stateController = manager.stateController(flowId)
        // A list that holds only empty change sets counts as no change, so the commit and the node
        // refresh are both skipped.
        val graphDeclaration = if (graphChanges.any { it.isNotEmpty() }) {
            DesignRunManager.logger.debug { "Flow Graph update received for ${flowId.display()}, changes: ${graphChanges.size}, epoch: ${epoch}" }
            val graph = flowManagerEntry.updates.commitChangeSet(graphChanges)
            //
            // Check for any nodes that might also need updating
            //
            for (transaction in graphChanges) {
                val modifiedFrom = transaction.modified()
                        .map(DesignRunManagerMakeFlowUpdatesGraphClosure2x3x1)
                        .filterIsInstance<MetaUpdateWithData>()

                for (metaUpdateNode in modifiedFrom) {
                    // Settings are fetched and sampled once for each refreshed node, not once for
                    // the whole batch.
                    val flowSettings = manager.flowSettingsManager.withExactFlowSettings(stateController.flowId).sample()
                    manager.designRunGraphNodeUpdater.updateNode(
                        sampleSettings = flowSettings,
                        queries = flowManagerEntry.queries,
                        updates = flowManagerEntry.updates,
                        compilation = flowManagerEntry.compilation,
                        newGraph = graph,
                        nodeId = metaUpdateNode.id,
                    )
                }
            }
            // The returned declaration is read from the state controller after the node updates,
            // not taken from the committed graph value.
            stateController.graphDeclaration
        } else {
            null
        }
        val metaMemory = if (memoryChanges.any { it.isNotEmpty() }) {
            DesignRunManager.logger.debug { "Graph Memory update received for ${flowId.display()}, changes: ${memoryChanges.size}" }
            val metaMemory = flowManagerEntry.updates.updateGraphMemory(memoryChanges)
            metaMemory.toMetaMemory()
        } else {
            null
        }
        return graphDeclaration to metaMemory
    }
}
