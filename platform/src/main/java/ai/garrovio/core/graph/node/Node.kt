package ai.garrovio.core.graph.node

import ai.garrovio.core.graph.introspection.base.PropertyIntrospection
import ai.garrovio.core.graph.introspection.base.PropertyType
import ai.garrovio.graph.introspection.base.IntrospectionRoot
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.reflect.KClass

/**
 * A node of a flow graph, as the user set it up. The node kinds subclass it; in their serial form they
 * are told apart by their type ids (see [IntrospectionRoot]), in any format and without a serializers module.
 */
@Serializable(with = NodeSerializer::class)
abstract class Node {
    abstract val id: NodeId
    abstract val name: String

    /** The nodes whose tables this node reads, in the order it reads them. */
    abstract fun inputNodeIds(): List<NodeId>

    /** What this kind of node is and which settings it has. */
    abstract val introspectionDescriptor: NodeIntrospectionBase<out Node>

    val typeId: String get() = introspectionDescriptor.typeId

    /** The node as logs name it: `Filter(id, "name")`. */
    fun logName(): String = "$typeId(${id.id}, \"$name\")"

    /** The path of the setting [identity] of this node: where the compiled graph keeps what the setting resolves against. */
    fun propertyPath(identity: String): PropertyPath = PropertyPath(id, identity)

    /** The same node under another id and name (a copy pasted in a flow). */
    abstract fun withIdAndName(id: NodeId, name: String): Node
}

/** An input of a node: the node read, and the name (alias) the node's SQL or prompt calls it by. */
@Serializable
data class NodeAlias(
    val nodeId: NodeId = NodeId(""),
    val alias: String = "",
)

/** A setting of a node: the node and the setting's identity. */
@Serializable
data class PropertyPath(val nodeId: NodeId, val identity: String)

/**
 * A kind of node: its [typeId] (the name its serial form carries), its class and serializer, and its
 * settings ([properties], read from its serial form).
 */
open class NodeIntrospectionBase<N : Node>(
    val typeId: String,
    val nodeClass: KClass<N>,
    serializerProvider: () -> KSerializer<N>,
) {
    val serializer: KSerializer<N> by lazy(serializerProvider)

    val properties: List<PropertyIntrospection> by lazy {
        val descriptor = serializer.descriptor
        (0 until descriptor.elementsCount).map { index ->
            PropertyIntrospection(
                descriptor.getElementName(index),
                PropertyType(descriptor.getElementDescriptor(index).serialName),
            )
        }
    }

    /** The setting named [name]. */
    fun property(name: String): PropertyIntrospection =
        requireNotNull(properties.firstOrNull { it.propertyName == name }) { "$typeId has no setting $name" }

    override fun toString(): String = typeId
}

/** Writes a [Node] with its type id, as for a sealed class of all the node kinds [IntrospectionRoot] lists. */
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
object NodeSerializer : KSerializer<Node> {
    private val delegate: KSerializer<Node> by lazy {
        val kinds = IntrospectionRoot.nodes.values.toList()
        @Suppress("UNCHECKED_CAST")
        kotlinx.serialization.SealedClassSerializer(
            "ai.garrovio.core.graph.node.Node",
            Node::class,
            kinds.map { it.nodeClass as KClass<out Node> }.toTypedArray(),
            kinds.map { it.serializer as KSerializer<out Node> }.toTypedArray(),
        )
    }

    override val descriptor: SerialDescriptor get() = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Node) = encoder.encodeSerializableValue(delegate, value)

    override fun deserialize(decoder: Decoder): Node = decoder.decodeSerializableValue(delegate)
}
