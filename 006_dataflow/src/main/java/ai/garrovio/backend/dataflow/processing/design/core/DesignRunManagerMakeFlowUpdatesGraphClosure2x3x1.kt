package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.NodeChange

/**
 * Reads the node of a [NodeChange] (the `NodeChange::node` property reference).
 */
internal object DesignRunManagerMakeFlowUpdatesGraphClosure2x3x1 : (NodeChange) -> Node {
  override fun invoke(change: NodeChange): Node {
    return change.node
  }
}
