package ai.garrovio.graph.declared.nodes

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.introspection.kind.enums.FilterMode
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.MaterializationOption
import ai.garrovio.core.graph.introspection.kind.enums.WindowFunctionKind
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.expressions.declared.DeclaredColumnReferenceExpression
import ai.garrovio.expressions.declared.DeclaredJsonPathExpression
import ai.garrovio.expressions.declared.DeclaredValueExpression
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.CompiledNewField
import ai.garrovio.graph.declared.CompiledSQL
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.declared.CompiledSortByColumnOrAggregation
import ai.garrovio.graph.declared.DeclaredColumnValues
import ai.garrovio.graph.declared.nodes.base.CompiledNodeInfo
import ai.garrovio.graph.declared.nodes.base.DeclaredNode
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.graph.nodes.AddExpressionFieldNode
import ai.garrovio.graph.nodes.ChangeTypeNode
import ai.garrovio.graph.nodes.ChartNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.EditableSourceNode
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.GroupByNode
import ai.garrovio.graph.nodes.JoinNode
import ai.garrovio.graph.nodes.NestArrayNode
import ai.garrovio.graph.nodes.NestObjectNode
import ai.garrovio.graph.nodes.PivotNode
import ai.garrovio.graph.nodes.RemoveDuplicatesNode
import ai.garrovio.graph.nodes.SliceFieldsNode
import ai.garrovio.graph.nodes.SortNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.StandardizeNode
import ai.garrovio.graph.nodes.SubflowDestinationNode
import ai.garrovio.graph.nodes.SubflowNode
import ai.garrovio.graph.nodes.SubflowSourceNode
import ai.garrovio.graph.nodes.UnionNode
import ai.garrovio.graph.nodes.UnnestNode
import ai.garrovio.graph.nodes.UnpivotNode
import ai.garrovio.graph.nodes.WindowExpressionNode
import ai.garrovio.graph.nodes.base.SQLNode
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.graph.types.RowsWindow
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.DriveItemId

/** A compiled node that reads no other node. */
interface DeclaredStartingNode : CompiledNode

/** A compiled node that reads the table of one other node, [dependsOnTable]. */
interface DeclaredFollowUpNode : CompiledNode {
    val dependsOnTable: CompiledNodeReferenceBase get() = dependsOn.single()
}

/** A compiled node that writes its input somewhere. */
interface DeclaredDestinationNode : CompiledNode

/** A compiled node whose input is kept in a table of its own, [inDataSource]. */
interface DeclaredMaterializedNode : DeclaredDestinationNode {
    val inDataSource: DatabaseDataSource

    /** The table the node's result is read back from by the nodes after it: its own table unless it says otherwise. */
    val outDataSource: DatabaseDataSource get() = inDataSource
}

/** A source node: it reads the columns [importedFields]. */
abstract class DeclaredSourceNode(info: CompiledNodeInfo) : DeclaredNode(info), DeclaredStartingNode {
    abstract override val declaration: SourceNode
    abstract val importedFields: List<CompiledField>
}

/** Reads a file, or the file of a dataset of the drive. */
class DeclaredFileSourceNode(
    override val declaration: SourceNode,
    info: CompiledNodeInfo,
    val dataImage: FileDataImage,
    override val importedFields: List<CompiledField>,
) : DeclaredSourceNode(info) {
    /** The dataset read, when the file is one of the drive. */
    val driveItemId: DriveItemId? get() = (declaration.dataImage as? DriveDataImage)?.driveItemId

    fun isLocalFile(): Boolean = dataImage.fileLink is LocalFileLinkInfo
}

/** Reads the table [externalTable] of a database, the rows passing [filter] when it is set. */
class DeclaredDatabaseSourceNode(
    override val declaration: SourceNode,
    info: CompiledNodeInfo,
    val externalTable: DatabaseDataSource,
    override val importedFields: List<CompiledField>,
    val filter: DeclaredValueExpression?,
) : DeclaredSourceNode(info) {
    val dataImage: DataImage get() = declaration.dataImage
}

/** Rows typed in by the user, each value read as its column's type. */
class DeclaredEditableSourceNode(
    override val declaration: EditableSourceNode,
    info: CompiledNodeInfo,
    val importedFields: List<CompiledField>,
    val data: List<List<Any?>>,
) : DeclaredNode(info), DeclaredStartingNode {
    fun isEmpty(): Boolean = data.isEmpty()
}

/** The table a calling flow hands to this flow, run as a subflow. */
class DeclaredSubflowSourceNode(
    override val declaration: SubflowSourceNode,
    info: CompiledNodeInfo,
) : DeclaredNode(info), DeclaredStartingNode

class DeclaredFilterNode(
    override val declaration: FilterNode,
    info: CompiledNodeInfo,
    val filterExpression: DeclaredValueExpression,
) : DeclaredNode(info), DeclaredFollowUpNode {
    val mode: FilterMode get() = declaration.mode
}

/** Adds or replaces the columns [newFields] (an add-field node, or a change-type node's conversions). */
class DeclaredAddExpressionFieldNode(
    override val declaration: ai.garrovio.graph.nodes.base.FollowUpNode,
    info: CompiledNodeInfo,
    val newFields: List<CompiledNewField>,
) : DeclaredNode(info), DeclaredFollowUpNode {
    /** Whether an expression numbers the rows, which the query must then provide. */
    val hasRowNum: Boolean get() = newFields.any { it.value?.hasRowNum == true }
}

class DeclaredGroupByNode(
    override val declaration: GroupByNode,
    info: CompiledNodeInfo,
    val groupBy: List<CompiledField>,
    val aggregationColumns: List<Pair<CompiledField, DeclaredValueExpression>>,
    val sortBy: List<CompiledSortByColumnOrAggregation>,
) : DeclaredNode(info), DeclaredFollowUpNode {
    val addTotals: Boolean get() = declaration.addTotals
}

class DeclaredSortNode(
    override val declaration: SortNode,
    info: CompiledNodeInfo,
    val sortBy: List<CompiledSortBy>,
) : DeclaredNode(info), DeclaredFollowUpNode

/** The joining side of a join: the node joined, how, and the pairs of expressions (main, joining) that must be equal. */
data class DeclaredJoiningTable(
    val reference: CompiledNodeReferenceBase,
    val joinKind: JoinKind,
    val joinColumns: List<Pair<DeclaredValueExpression, DeclaredValueExpression>>,
) {
    val referenceId get() = reference.referenceId
}

class DeclaredJoinNode(
    override val declaration: JoinNode,
    info: CompiledNodeInfo,
    val mainTable: CompiledNodeReferenceBase,
    val joiningTable: DeclaredJoiningTable,
) : DeclaredNode(info)

class DeclaredUnionNode(
    override val declaration: UnionNode,
    info: CompiledNodeInfo,
) : DeclaredNode(info)

class DeclaredSliceFieldsNode(
    override val declaration: SliceFieldsNode,
    info: CompiledNodeInfo,
) : DeclaredNode(info), DeclaredFollowUpNode

class DeclaredRemoveDuplicatesNode(
    override val declaration: RemoveDuplicatesNode,
    info: CompiledNodeInfo,
    val fieldsToCheck: List<CompiledField>,
) : DeclaredNode(info), DeclaredFollowUpNode

/** Standardizes [sourceColumn]: each value of [values] becomes its standard form; the result goes to [newField]. */
class DeclaredStandardizeNode(
    override val declaration: StandardizeNode,
    info: CompiledNodeInfo,
    val sourceColumn: CompiledField,
    val values: List<Pair<String, String>>,
    val newField: CompiledNewField,
) : DeclaredNode(info), DeclaredFollowUpNode {
    /** The pairs of [values] as rows (value, standard form), as the node's artefact keeps them. */
    val artefactData: List<List<String>> get() = values.map { listOf(it.first, it.second) }
}

class DeclaredPivotNodeValuesAreColumns(
    override val declaration: PivotNode,
    info: CompiledNodeInfo,
    val groupBy: List<CompiledSortBy>,
    val valuesAsColumns: DeclaredColumnValues,
    val aggregations: List<DeclaredValueExpression>,
) : DeclaredNode(info), DeclaredFollowUpNode {
    val addTotals: Boolean get() = declaration.addTotals
    val noValueLoading: Boolean get() = declaration.noValueLoading
}

class DeclaredPivotNodeValuesAreRows(
    override val declaration: PivotNode,
    info: CompiledNodeInfo,
    val groupBy: List<CompiledSortBy>,
    val valuesAsColumns: DeclaredColumnValues,
    val aggregations: List<DeclaredValueExpression>,
) : DeclaredNode(info), DeclaredFollowUpNode {
    val addTotals: Boolean get() = declaration.addTotals
    val noValueLoading: Boolean get() = declaration.noValueLoading
}

class DeclaredUnpivotNode(
    override val declaration: UnpivotNode,
    info: CompiledNodeInfo,
    val columnsToBecomeRows: List<CompiledField>,
    val nameField: CompiledField,
    val valueField: CompiledField,
) : DeclaredNode(info), DeclaredFollowUpNode {
    /** The input columns kept as they are. */
    val oldColumns: List<CompiledField> get() = providedFields.filter { it.name != nameField.name && it.name != valueField.name }

    val valueColumnType: FieldType get() = valueField.type

    /** Each input row gives a row per column turned: the input's sample is cut down so as to give about the sample's size. */
    override fun getSampleSourceTableLimit(sampleSize: Int): Int? =
        if (columnsToBecomeRows.size > 1) maxOf(1, sampleSize / columnsToBecomeRows.size) else null
}

class DeclaredNestArrayNode(
    override val declaration: NestArrayNode,
    info: CompiledNodeInfo,
    val fieldsToNest: List<CompiledField>,
    val newField: CompiledNewField,
) : DeclaredNode(info), DeclaredFollowUpNode

class DeclaredNestObjectNode(
    override val declaration: NestObjectNode,
    info: CompiledNodeInfo,
    val fieldsToNest: List<CompiledField>,
    val newField: CompiledNewField,
) : DeclaredNode(info), DeclaredFollowUpNode

/** A field read from a JSON value: the column it goes to and the path it is read at. */
data class CompiledUnnestField(
    val field: CompiledField,
    val jsonPath: DeclaredJsonPathExpression,
)

/**
 * Reads the JSON column [sourceColumn] into [unnestFields]; when the node expands an array, each element
 * is a row, its value (of [valueColumnType]) in [newField].
 */
class DeclaredUnnestNode(
    override val declaration: UnnestNode,
    info: CompiledNodeInfo,
    val sourceColumn: CompiledField,
    val unnestFields: List<CompiledUnnestField>,
    val newField: CompiledNewField,
    val valueColumnType: FieldType,
) : DeclaredNode(info), DeclaredFollowUpNode

class DeclaredWindowExpressionNode(
    override val declaration: WindowExpressionNode,
    info: CompiledNodeInfo,
    val columnToProcess: CompiledField?,
    val partitionBy: List<DeclaredColumnReferenceExpression>,
    val sortBy: List<CompiledSortBy>,
    val newField: CompiledNewField,
) : DeclaredNode(info), DeclaredFollowUpNode {
    val function: WindowFunctionKind get() = declaration.aggregationInvocation.windowFunction
    val rowsWindow: RowsWindow get() = declaration.rowsWindow
}

/** Runs [sql] on the node's inputs. */
class DeclaredNativeSQLNode(
    override val declaration: SQLNode,
    info: CompiledNodeInfo,
    val sql: CompiledSQL,
) : DeclaredNode(info)

/** Runs a subflow on its input: [subflowCompiledGraph] (null when the subflow could not be compiled). */
class DeclaredSubflowNode(
    override val declaration: SubflowNode,
    info: CompiledNodeInfo,
    val subflowCompiledGraph: CompiledGraph?,
    override val inDataSource: DatabaseDataSource,
    val outputColumns: List<CompiledField>,
) : DeclaredNode(info), DeclaredFollowUpNode, DeclaredMaterializedNode {
    /** The table of the subflow's result, read back by the node. */
    override val outDataSource: DatabaseDataSource get() = inDataSource.copy(tableName = inDataSource.tableName + "_out")
}

class DeclaredSubflowDestinationNode(
    override val declaration: SubflowDestinationNode,
    info: CompiledNodeInfo,
) : DeclaredNode(info), DeclaredFollowUpNode {
    /** The subflow node that runs the flow of this node, once that node is compiled; null in a flow run alone. */
    var subflowNode: DeclaredSubflowNode? = null
}

/** Writes its input to the table [dataSource] of a database, as [materializationOption] says. */
class DeclaredDatabaseDestinationNode(
    override val declaration: DestinationNode,
    info: CompiledNodeInfo,
    val dataSource: DatabaseDataSource,
    val targetFields: List<CompiledField>,
) : DeclaredNode(info), DeclaredFollowUpNode, DeclaredMaterializedNode {
    override val inDataSource: DatabaseDataSource get() = dataSource
    val materializationOption: MaterializationOption get() = declaration.materializationOption
    val description: String get() = declaration.description
}

/** Writes its input to the file [destinationFile] of [destinationFolder] of this server, as its [declaration] says. */
open class DeclaredFileDestinationNode(
    override val declaration: DestinationNode,
    info: CompiledNodeInfo,
) : DeclaredNode(info), DeclaredFollowUpNode, DeclaredDestinationNode, DeclaredLocalFileDestinationNode {
    override val file: DestinationNode get() = declaration
}

/**
 * Gives its input to a chart of a report. A job run through this server keeps the chart's rows in a temporary
 * file of its own, which the chart is read from; a run in an outside database keeps them in the chart's table there.
 */
class DeclaredChartNode(
    override val declaration: ChartNode,
    info: CompiledNodeInfo,
) : DeclaredNode(info), DeclaredFollowUpNode, DeclaredDestinationNode, DeclaredLocalFileDestinationNode {
    override val file = DestinationNode(declaration.id, destinationFile = "chart_${declaration.id.id}.csv", temporaryFile = true)
}
