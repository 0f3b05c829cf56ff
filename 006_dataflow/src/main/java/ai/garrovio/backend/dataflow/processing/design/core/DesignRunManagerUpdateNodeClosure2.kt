/*
 * Handles a node-change payload by looking up the flow's design run and state controller. It then
 * passes the compiled graph, the run's queries and updates, the node id and the requested action
 * to the node updater's meta update.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.types.graph.DesignRunChangeNodePayload
import kotlinx.coroutines.CoroutineScope

internal class DesignRunManagerUpdateNodeClosure2(
    private val payload: DesignRunChangeNodePayload,
    private val manager: DesignRunManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val flowId = payload.flowId
        val nodeId = payload.nodeId
        val run = manager.designRunProvider.getDesignRun(flowId)
        val stateController = manager.stateController(flowId)
        manager.designRunGraphNodeUpdater.updateNodeMeta(
            compiledGraph = stateController.compiledGraph,
            queries = run.queries,
            updates = run.updates,
            nodeId = nodeId,
            action = payload.action
        )
    }
}
