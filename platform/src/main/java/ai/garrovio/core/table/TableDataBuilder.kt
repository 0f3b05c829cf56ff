package ai.garrovio.core.table

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.types.graph.expression.BooleanConstants
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.NodeId

/**
 * Builds the [TableData] of [previewFields] row by row, for the load [tableId] of the node [nodeId].
 * [countTotalRows] is the number of rows of the whole table; [rowsCount] the number of rows expected
 * here, to size the columns ([sampleSizeHint] may say it later).
 */
class TableDataBuilder(
    private val tableId: FetchId?,
    private val nodeId: NodeId?,
    private val countTotalRows: Int?,
    private val previewFields: List<FieldInfo>,
    rowsCount: Int = 0,
) {
    var sampleSizeHint: Int = rowsCount
        set(value) {
            field = value
            columns.forEach { it.ensureCapacity(value) }
            rows.ensureCapacity(value)
        }

    private val columns: List<ArrayList<Any?>> = previewFields.map { ArrayList(rowsCount) }
    private val rows = ArrayList<TableRowMeta>(rowsCount)
    private var pendingRow: Array<Any?>? = null
    private var pendingFilled = 0

    /** The number of columns: each row gets this many values. */
    val columnSize: Int get() = previewFields.size

    /** The number of rows added so far. */
    val rowsCount: Int get() = rows.size

    /**
     * Adds a row of [values] (missing ones are null, extra ones dropped). Unless [escapeCheckDataTypes],
     * texts are read as their column's type (numbers, booleans) where they are one.
     */
    fun appendRow(rowIndex: Int, escapeCheckDataTypes: Boolean, values: List<Any?>) {
        rows.add(TableRowMeta(rowIndex))
        columns.forEachIndexed { index, column ->
            val value = values.getOrNull(index)
            column.add(if (escapeCheckDataTypes) value else checkType(value, previewFields[index].type))
        }
    }

    private fun checkType(value: Any?, type: FieldType): Any? {
        if (value !is String) return value
        return when (if (type is SemanticType) type.underlyingPrimitive else type) {
            PrimitiveType.Integer -> value.trim().toLongOrNull() ?: value
            PrimitiveType.Float -> value.trim().toDoubleOrNull() ?: value
            PrimitiveType.Boolean -> BooleanConstants.parseBooleanOrNull(value) ?: value
            else -> value
        }
    }

    /**
     * Adds a row whose value at each of the first [columnSize] columns is [value] of the column index;
     * an [isUnavailable] row is one the node removed, shown struck out.
     */
    fun appendRow(rowIndex: Int, isUnavailable: Boolean, columnSize: Int, value: (Int) -> Any?) {
        rows.add(TableRowMeta(rowIndex, isUnavailable))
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
            appendRow(rowIndex, escapeCheckDataTypes = true, values = row.asList())
            pendingRow = null
            pendingFilled = 0
        }
    }

    fun build(): TableData = TableData(
        fetchId = tableId,
        nodeId = nodeId,
        originalRows = countTotalRows ?: rows.size,
        previewCols = previewFields.mapIndexed { index, field -> TableColumn(field, columns[index].toList()) },
        previewRows = rows.toList(),
    )

    companion object {
        /** The empty table shown for a node whose table could not be read. */
        fun errorTableData(nodeId: NodeId, message: String = "Table data of the node could not be read"): TableData =
            TableData(null, nodeId, 0, emptyList(), emptyList(), message)
    }
}
