/*
 * Logs at info level that a node's state subscription has finished, using a signature that takes
 * the collector and a nullable cause.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.flow.FlowCollector

internal class NodeStatesSubscriptionManagerNodeStatesSubscriptionClosure2x1x6(
    private val nodeId: NodeId
) : suspend (FlowCollector<NodeState>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<NodeState>, cause: Throwable?) {
        // The cause is ignored, so normal completion, cancellation and failure all produce the
        // same message.
        NodeStatesSubscriptionManager.logger.info { "Node state changed subscription finished for $nodeId" }
    }
}
