package ai.garrovio.core.table

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/**
 * The rows of a node's table that were loaded: its columns ([previewCols]) and rows ([previewRows]),
 * out of [originalRows] rows in all, from the load [fetchId].
 */
@Serializable
data class TableData(
    val fetchId: FetchId?,
    val nodeId: NodeId?,
    val originalRows: Int?,
    val previewCols: List<TableColumn>,
    val previewRows: List<TableRowMeta>,
    val error: String? = null,
) {
    val columns: List<FieldInfo> get() = previewCols.map { it.fieldInfo }

    val providedCells: CellView get() = ProvidedCellView(previewCols, previewRows)

    fun getColumnByName(name: String): TableColumn? = previewCols.firstOrNull { it.fieldInfo.name == name }
}

/** A [TableData] whose columns are already encoded, as it is sent to the front end. */
@Serializable
data class TableDataRaw(
    val fetchId: FetchId?,
    val nodeId: NodeId?,
    val originalRows: Int?,
    val previewRows: List<TableRowMeta>,
    val previewCols: List<TableColumnRaw>,
) {
    fun isNotEmpty(): Boolean = previewCols.isNotEmpty()

    fun isEmpty(): Boolean = previewCols.isEmpty()
}
