/*
 * A serializable record pairing a node's type id with the hash of its introspection signature,
 * built directly from a descriptor.
 */
package ai.garrovio.backend.export

import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import kotlinx.serialization.Serializable

@Serializable
data class NodeTypeHash(
    val node: String,
    val hash: String,
) {
    constructor(descriptor: NodeIntrospectionBase<out Node>) : this(descriptor.typeId, descriptor.calculateHash())
}
