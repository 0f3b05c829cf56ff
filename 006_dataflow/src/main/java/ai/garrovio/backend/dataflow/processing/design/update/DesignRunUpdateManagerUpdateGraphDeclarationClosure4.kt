/*
 * Tests whether a node id is a key of the wrapped map, ignoring the map's values.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import ai.garrovio.types.identifiers.NodeId

internal class DesignRunUpdateManagerUpdateGraphDeclarationClosure4(private val map: Map<NodeId, *>) : (NodeId) -> Boolean {
    override fun invoke(p1: NodeId): Boolean = p1 in map
}
