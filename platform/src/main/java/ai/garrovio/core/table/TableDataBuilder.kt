package ai.garrovio.core.table

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.NodeId

/**
 * Builds the [TableData] of [previewFields] row by row. [originalRows] is the number of rows of the
 * whole table; [sampleSizeHint] the number of rows expected here, to size the columns.
 */
class TableDataBuilder(
    private val fetchId: FetchId?,
    private val nodeId: NodeId?,
    private val originalRows: Int?,
    private val previewFields: List<FieldInfo>,
    var sampleSizeHint: Int = 0,
) {
    private val columns: List<ArrayList<Any?>> = previewFields.map { ArrayList(sampleSizeHint) }
    private val rows = ArrayList<TableRowMeta>(sampleSizeHint)
    private var pendingRow: Array<Any?>? = null
    private var pendingFilled = 0

    /** The number of columns: each row gets this many values. */
    val columnSize: Int get() = previewFields.size

    /** The number of rows added so far. */
    val rowsCount: Int get() = rows.size

    /** Adds a row of [values] (missing ones are null, extra ones dropped). */
    fun appendRow(rowIndex: Int, removed: Boolean, values: List<Any?>) {
        rows.add(TableRowMeta(rowIndex, removed))
        columns.forEachIndexed { index, column -> column.add(values.getOrNull(index)) }
    }

    /** Adds a row whose value at each of the first [columnSize] columns is [value] of the column index. */
    fun appendRow(rowIndex: Int, removed: Boolean, columnSize: Int, value: (Int) -> Any?) {
        rows.add(TableRowMeta(rowIndex, removed))
        columns.forEachIndexed { index, column -> column.add(if (index < columnSize) value(index) else null) }
    }

    /**
     * Adds one cell of the row being read, at [columnIndex] (negative for the system columns, which are
     * skipped); the row is added once its last column is given. [originalColumnIndex] is the column's
     * place in the query, kept for the messages.
     */
    fun add(value: Any?, rowIndex: Int, columnIndex: Int, originalColumnIndex: Int) {
        if (columnIndex < 0) return
        require(columnIndex < columnSize) {
            "Column $columnIndex (query column $originalColumnIndex) is out of the $columnSize columns of the table"
        }
        val row = pendingRow ?: arrayOfNulls<Any?>(columnSize).also { pendingRow = it }
        row[columnIndex] = value
        pendingFilled++
        if (pendingFilled == columnSize) {
            appendRow(rowIndex, false, row.asList())
            pendingRow = null
            pendingFilled = 0
        }
    }

    fun build(): TableData = TableData(
        fetchId = fetchId,
        nodeId = nodeId,
        originalRows = originalRows ?: rows.size,
        previewCols = previewFields.mapIndexed { index, field -> TableColumn(field, columns[index].toList()) },
        previewRows = rows.toList(),
    )

    companion object {
        /** The empty table shown for a node whose table could not be read. */
        fun errorTableData(nodeId: NodeId, message: String = "Table data of the node could not be read"): TableData =
            TableData(null, nodeId, 0, emptyList(), emptyList(), message)
    }
}
