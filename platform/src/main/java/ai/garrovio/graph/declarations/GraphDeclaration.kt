package ai.garrovio.graph.declarations

import ai.garrovio.core.graph.algorithms.DirectedGraph
import ai.garrovio.core.graph.algorithms.IDirectedGraph
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.nodes.base.ConnectionNode
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Marks a node of a graph as a draft: the user edits it, it is run on text columns and not in job runs until applied. */
@Serializable
class DraftNode {
    override fun equals(other: Any?): Boolean = other is DraftNode

    override fun hashCode(): Int = DraftNode::class.hashCode()

    override fun toString(): String = "DraftNode"
}

/**
 * A flow graph as the user set it up: its [nodes] by id (in the order they were added), the nodes that
 * are drafts, and its [epoch], which grows with each change committed, so that two states of a graph can
 * be told apart and ordered.
 */
@Serializable(with = GraphDeclarationSerializer::class)
data class GraphDeclaration(
    val nodes: Map<NodeId, Node>,
    val draftNodes: Map<NodeId, DraftNode> = emptyMap(),
    val epoch: Int = 0,
) {
    val allNodes: Collection<Node> get() = nodes.values

    val draftNodesSet: Set<NodeId> get() = draftNodes.keys

    fun nodeByIdOrNull(id: NodeId): Node? = nodes[id]

    fun nodeById(id: NodeId): Node = nodes[id] ?: throw NoSuchElementException("Node ${id.id} is not in the graph")

    fun isDraft(id: NodeId): Boolean = id in draftNodes

    /** Whether [other] is the same state of the graph (the same epoch). */
    fun sameOld(other: GraphDeclaration): Boolean = epoch == other.epoch

    fun isOlderThan(other: GraphDeclaration): Boolean = epoch < other.epoch

    /** The connections the graph reads or writes. */
    val allConnections: Set<Connection>
        get() = allNodes.filterIsInstance<ConnectionNode>().mapTo(LinkedHashSet()) { it.connection }

    /** Whether the graph reads and writes only outside databases (neither files nor the application's own database). */
    fun allConnectionsAreExternal(): Boolean = allConnections.let { connections ->
        connections.isNotEmpty() && connections.all { it.isDatabase && !ConnectorType.isEmbedded(it.connectorId) }
    }

    /** The graph with each node replaced by the node of its id in [nodes]; nodes not in [nodes] are dropped. */
    fun withAnotherNodes(nodes: Map<NodeId, Node>): GraphDeclaration =
        copy(nodes = LinkedHashMap(nodes), draftNodes = draftNodes.filterKeys { it in nodes })

    /** The graph whose edges go from each node to the nodes it reads. */
    fun asDirectedGraph(): IDirectedGraph<Node> =
        DirectedGraph(allNodes) { node -> node.inputNodeIds().mapNotNull { nodes[it] } }

    companion object {
        fun of(nodes: List<Node>, draftNodes: Map<NodeId, DraftNode> = emptyMap(), epoch: Int = 0): GraphDeclaration =
            GraphDeclaration(nodes.associateByTo(LinkedHashMap()) { it.id }, draftNodes, epoch)
    }
}

@Serializable
private class GraphDeclarationSurrogate(
    val nodes: List<Node>,
    val draftNodes: Map<NodeId, DraftNode> = emptyMap(),
    val epoch: Int = 0,
)

/** Writes a [GraphDeclaration] with its nodes as a list. */
object GraphDeclarationSerializer : KSerializer<GraphDeclaration> {
    override val descriptor: SerialDescriptor get() = GraphDeclarationSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: GraphDeclaration) = encoder.encodeSerializableValue(
        GraphDeclarationSurrogate.serializer(),
        GraphDeclarationSurrogate(value.allNodes.toList(), value.draftNodes, value.epoch),
    )

    override fun deserialize(decoder: Decoder): GraphDeclaration {
        val surrogate = decoder.decodeSerializableValue(GraphDeclarationSurrogate.serializer())
        return GraphDeclaration.of(surrogate.nodes, surrogate.draftNodes, surrogate.epoch)
    }
}
