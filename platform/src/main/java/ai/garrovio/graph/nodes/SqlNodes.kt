/*
 * Declares the node that runs user-written SQL over several aliased inputs: its input ids come
 * from inputNodes through MultiInputNode, and once the database reports the columns its SQL
 * yields, SQLNode.processSQL stores them inside a graph transaction by way of withResultFields.
 */
package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.graph.nodes.base.MetaUpdateWithData
import ai.garrovio.graph.nodes.base.SQLNode
import ai.garrovio.graph.types.SQLType
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Runs the user's SQL on its inputs, each named in the SQL by its alias. */
@Serializable
@SerialName("NativeSQL")
data class NativeSQLNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNodes: List<NodeAlias> = emptyList(),
    override val complexSQL: SQLType = SQLType(),
    override val resultFields: List<FieldDeclaration> = emptyList(),
) : SQLNode(), MetaUpdateWithData {
    override val introspectionDescriptor get() = NativeSQLNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): NativeSQLNode = copy(id = id, name = name)
    /**
     * Gives processSQL a copy in which only the columns change, so the id, name, SQL and inputs of
     * the updated node stay as they were.
     */
    override fun withResultFields(resultFields: List<FieldDeclaration>): NativeSQLNode = copy(resultFields = resultFields)
}

object NativeSQLNodeIntrospection : NodeIntrospectionBase<NativeSQLNode>("NativeSQL", NativeSQLNode::class, { NativeSQLNode.serializer() })
