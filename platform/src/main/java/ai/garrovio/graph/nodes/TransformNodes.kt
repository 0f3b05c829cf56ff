package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.introspection.kind.enums.FilterMode
import ai.garrovio.core.graph.introspection.kind.enums.WindowFunctionKind
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.core.table.TableData
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.expressions.graph.context.resolveColumnExpression
import ai.garrovio.graph.nodes.base.ContainerNode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.graph.nodes.base.MetaUpdateWithData
import ai.garrovio.graph.nodes.base.MultiInputNode
import ai.garrovio.graph.types.Conversion
import ai.garrovio.graph.types.RowsWindow
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Removes the rows for which [filterExpression] holds ([FilterMode.RemoveFiltered]); with [FilterMode.DoNothing] it lets every row through. */
@Serializable
@SerialName("Filter")
data class FilterNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val filterExpression: String = "",
    val mode: FilterMode = FilterMode.RemoveFiltered,
) : FollowUpNode() {
    override val introspectionDescriptor get() = FilterNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): FilterNode = copy(id = id, name = name)
}

object FilterNodeIntrospection : NodeIntrospectionBase<FilterNode>("Filter", FilterNode::class, { FilterNode.serializer() })

/** Adds the columns [newFields], each computed by its expression, or replaces columns by them. */
@Serializable
@SerialName("AddExpressionField")
data class AddExpressionFieldNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val newFields: List<NewFieldDeclaration> = emptyList(),
) : FollowUpNode() {
    override val introspectionDescriptor get() = AddExpressionFieldNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): AddExpressionFieldNode = copy(id = id, name = name)
}

object AddExpressionFieldNodeIntrospection :
    NodeIntrospectionBase<AddExpressionFieldNode>("AddExpressionField", AddExpressionFieldNode::class, { AddExpressionFieldNode.serializer() })

/**
 * Converts the columns of [fieldsToConvert] to [targetType]. For arrays and objects each conversion is
 * given the exact type found in the input's values ([fillFieldsToConvert]).
 */
@Serializable
@SerialName("ChangeType")
data class ChangeTypeNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val targetType: FieldType = PrimitiveType.String,
    val fieldsToConvert: List<Conversion> = emptyList(),
) : FollowUpNode(), MetaUpdateWithData {
    override val introspectionDescriptor get() = ChangeTypeNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): ChangeTypeNode = copy(id = id, name = name)

    fun fillFieldsToConvert(fieldsToConvert: List<Conversion>): (GraphTransaction) -> Unit =
        { transaction -> transaction.updateNode(copy(fieldsToConvert = fieldsToConvert)) }
}

object ChangeTypeNodeIntrospection : NodeIntrospectionBase<ChangeTypeNode>("ChangeType", ChangeTypeNode::class, { ChangeTypeNode.serializer() }) {
    val fieldsToConvert get() = property("fieldsToConvert")
}

/** Groups the rows by the columns [groupBy], each group giving a row of the [aggregations]; with [addTotals] a row of totals follows. */
@Serializable
@SerialName("GroupBy")
data class GroupByNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val groupBy: List<String> = emptyList(),
    val aggregations: List<AggregationDeclaration> = emptyList(),
    val sortBy: List<SortByDeclaration> = emptyList(),
    val addTotals: Boolean = false,
) : FollowUpNode() {
    override val introspectionDescriptor get() = GroupByNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): GroupByNode = copy(id = id, name = name)
}

object GroupByNodeIntrospection : NodeIntrospectionBase<GroupByNode>("GroupBy", GroupByNode::class, { GroupByNode.serializer() })

/** Orders the rows by [sortBy]. */
@Serializable
@SerialName("Sort")
data class SortNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val sortBy: List<SortByDeclaration> = emptyList(),
) : FollowUpNode() {
    override val introspectionDescriptor get() = SortNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): SortNode = copy(id = id, name = name)
}

object SortNodeIntrospection : NodeIntrospectionBase<SortNode>("Sort", SortNode::class, { SortNode.serializer() })

/** Joins the table of [joiningTable] to that of [mainTable] as [joining] says; their columns follow each other. */
@Serializable
@SerialName("Join")
data class JoinNode(
    override val id: NodeId,
    override val name: String = "",
    val mainTable: NodeAlias = NodeAlias(),
    val joiningTable: NodeAlias = NodeAlias(),
    val joining: JoiningTableDeclaration = JoiningTableDeclaration(),
) : Node() {
    override val introspectionDescriptor get() = JoinNodeIntrospection
    override fun inputNodeIds(): List<NodeId> = listOf(mainTable.nodeId, joiningTable.nodeId)
    override fun withIdAndName(id: NodeId, name: String): JoinNode = copy(id = id, name = name)
}

object JoinNodeIntrospection : NodeIntrospectionBase<JoinNode>("Join", JoinNode::class, { JoinNode.serializer() })

/** Puts the rows of [inputNodes] one after the other; columns of the same name make one column. */
@Serializable
@SerialName("Union")
data class UnionNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNodes: List<NodeAlias> = emptyList(),
) : MultiInputNode() {
    override val introspectionDescriptor get() = UnionNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): UnionNode = copy(id = id, name = name)
}

object UnionNodeIntrospection : NodeIntrospectionBase<UnionNode>("Union", UnionNode::class, { UnionNode.serializer() })

/** Keeps the columns of [fields], in that order and renamed as they say. */
@Serializable
@SerialName("SliceFields")
data class SliceFieldsNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val fields: List<SliceFieldDeclaration> = emptyList(),
) : FollowUpNode() {
    override val introspectionDescriptor get() = SliceFieldsNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): SliceFieldsNode = copy(id = id, name = name)
}

object SliceFieldsNodeIntrospection : NodeIntrospectionBase<SliceFieldsNode>("SliceFields", SliceFieldsNode::class, { SliceFieldsNode.serializer() })

/** Keeps one row of the rows equal in the columns [fieldsToCheck] (in all columns when empty). */
@Serializable
@SerialName("RemoveDuplicates")
data class RemoveDuplicatesNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val fieldsToCheck: List<String> = emptyList(),
) : FollowUpNode() {
    override val introspectionDescriptor get() = RemoveDuplicatesNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): RemoveDuplicatesNode = copy(id = id, name = name)
}

object RemoveDuplicatesNodeIntrospection :
    NodeIntrospectionBase<RemoveDuplicatesNode>("RemoveDuplicates", RemoveDuplicatesNode::class, { RemoveDuplicatesNode.serializer() })

/**
 * Replaces the values of [sourceColumn] by their standard forms ([mappings]); values not mapped stay.
 * The result goes to the new column [newFieldName], or replaces the source column when it is empty.
 */
@Serializable
@SerialName("Standardize")
data class StandardizeNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val sourceColumn: ColumnExpression = ColumnExpression(""),
    val mappings: List<StandardizeMapping> = emptyList(),
    val newFieldName: String = "",
) : FollowUpNode(), MetaUpdateWithData {
    override val introspectionDescriptor get() = StandardizeNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): StandardizeNode = copy(id = id, name = name)

    /** Adds the values of the source column found in [tableData] that no mapping holds yet, each standing for itself. */
    fun fillStandardizeNode(tableData: TableData, resolveContext: ResolveContext): (GraphTransaction) -> Unit {
        val column = resolveColumnExpression(resolveContext, sourceColumn)
            ?: throw IllegalStateException("Field ${sourceColumn.expression} is not found in parent table")
        val known = mappings.flatMapTo(HashSet()) { it.sourceValues }
        val newValues = tableData.getColumnByName(column.name)?.values.orEmpty()
            .mapNotNull { it?.toString() }.distinct().filterNot { it in known }
        val filled = mappings + newValues.map { StandardizeMapping(it, listOf(it)) }
        return { transaction -> transaction.updateNode(copy(mappings = filled)) }
    }
}

object StandardizeNodeIntrospection : NodeIntrospectionBase<StandardizeNode>("Standardize", StandardizeNode::class, { StandardizeNode.serializer() }) {
    val sourceColumn get() = property("sourceColumn")
}

/** How a pivot lays out its result. */
@Serializable
enum class PivotMode { ValuesAreColumns, ValuesAreRows }

/**
 * Pivots the rows grouped by [groupBy]: with [PivotMode.ValuesAreColumns] each value of the pivoted
 * column becomes a column holding the aggregation of its rows; with [PivotMode.ValuesAreRows] each
 * aggregation of [aggregations] becomes a row. [noValueLoading] keeps the values as they were set.
 */
@Serializable
@SerialName("Pivot")
data class PivotNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val mode: PivotMode = PivotMode.ValuesAreColumns,
    val groupBy: List<SortByDeclaration> = emptyList(),
    val valuesAsColumns: ValuesAsColumnsDeclaration = ValuesAsColumnsDeclaration(ColumnValuesDeclaration(ColumnExpression(""))),
    val aggregations: List<AggregationDeclaration> = emptyList(),
    val addTotals: Boolean = false,
    val noValueLoading: Boolean = false,
) : FollowUpNode(), MetaUpdateWithData {
    override val introspectionDescriptor get() = PivotNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): PivotNode = copy(id = id, name = name)

    /** Sets the pivoted column's values to [values], of type [valueType], as found in the input. */
    fun fillColumns(values: List<String>, valueType: FieldType?): (GraphTransaction) -> Unit = { transaction ->
        val sourceColumn = valuesAsColumns.sourceColumn.copy(values = values, valueType = valueType)
        transaction.updateNode(copy(valuesAsColumns = valuesAsColumns.copy(sourceColumn = sourceColumn)))
    }
}

object PivotNodeIntrospection : NodeIntrospectionBase<PivotNode>("Pivot", PivotNode::class, { PivotNode.serializer() }) {
    val valuesAsColumns get() = property("valuesAsColumns")
}

/** Turns the columns [columnsToBecomeRows] into rows: one row per column, its name in [nameField] and its value in [valueField]. */
@Serializable
@SerialName("Unpivot")
data class UnpivotNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val columnsToBecomeRows: List<String> = emptyList(),
    val nameField: String = "Name",
    val valueField: String = "Value",
) : FollowUpNode() {
    override val introspectionDescriptor get() = UnpivotNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): UnpivotNode = copy(id = id, name = name)
}

object UnpivotNodeIntrospection : NodeIntrospectionBase<UnpivotNode>("Unpivot", UnpivotNode::class, { UnpivotNode.serializer() })

/** Puts the values of [fieldsToNest] in a new array column [newFieldName], at [putAt] (the end when null). */
@Serializable
@SerialName("NestArray")
data class NestArrayNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val fieldsToNest: List<String> = emptyList(),
    val newFieldName: String = "",
    val putAt: Int? = null,
) : FollowUpNode() {
    override val introspectionDescriptor get() = NestArrayNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): NestArrayNode = copy(id = id, name = name)
}

object NestArrayNodeIntrospection : NodeIntrospectionBase<NestArrayNode>("NestArray", NestArrayNode::class, { NestArrayNode.serializer() })

/** Puts the columns [fieldsToNest] in a new object column [newFieldName] (its fields named after them), at [putAt]. */
@Serializable
@SerialName("NestObject")
data class NestObjectNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val fieldsToNest: List<String> = emptyList(),
    val newFieldName: String = "",
    val putAt: Int? = null,
) : FollowUpNode() {
    override val introspectionDescriptor get() = NestObjectNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): NestObjectNode = copy(id = id, name = name)
}

object NestObjectNodeIntrospection : NodeIntrospectionBase<NestObjectNode>("NestObject", NestObjectNode::class, { NestObjectNode.serializer() })

/**
 * Reads the JSON column [sourceColumn] into columns: the fields [unnestFields] of an object, or, when
 * [expandArray], one row per element of an array, its value in the column [newFieldName].
 */
@Serializable
@SerialName("Unnest")
data class UnnestNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val sourceColumn: ColumnExpression = ColumnExpression(""),
    val unnestFields: List<UnnestFieldDeclaration> = emptyList(),
    val expandArray: Boolean = false,
    val newFieldName: String = "",
) : FollowUpNode() {
    override val introspectionDescriptor get() = UnnestNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): UnnestNode = copy(id = id, name = name)
}

object UnnestNodeIntrospection : NodeIntrospectionBase<UnnestNode>("Unnest", UnnestNode::class, { UnnestNode.serializer() })

/** The window function of a [WindowExpressionNode] and the column it works on (none for `ROW_NUMBER`). */
@Serializable
data class WindowAggregationInvocation(
    val windowFunction: WindowFunctionKind,
    val column: String? = null,
)

/** Adds the column [newFieldName]: [aggregationInvocation] over the rows of [partitionBy], ordered by [sortBy], in [rowsWindow]. */
@Serializable
@SerialName("WindowExpression")
data class WindowExpressionNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val aggregationInvocation: WindowAggregationInvocation = WindowAggregationInvocation(WindowFunctionKind.ROW_NUMBER),
    val partitionBy: List<String> = emptyList(),
    val sortBy: List<SortByDeclaration> = emptyList(),
    val rowsWindow: RowsWindow = RowsWindow(),
    val newFieldName: String = "",
) : FollowUpNode() {
    override val introspectionDescriptor get() = WindowExpressionNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): WindowExpressionNode = copy(id = id, name = name)
}

object WindowExpressionNodeIntrospection :
    NodeIntrospectionBase<WindowExpressionNode>("WindowExpression", WindowExpressionNode::class, { WindowExpressionNode.serializer() })

/** A frame around the nodes [inputNodes] of the canvas, titled [description]. */
@Serializable
@SerialName("Group")
data class GroupNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNodes: List<NodeAlias> = emptyList(),
    override val description: String = "",
) : ContainerNode() {
    override val introspectionDescriptor get() = GroupNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): GroupNode = copy(id = id, name = name)
}

object GroupNodeIntrospection : NodeIntrospectionBase<GroupNode>("Group", GroupNode::class, { GroupNode.serializer() })
