package ai.garrovio.core.table

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import kotlinx.serialization.Serializable

/** A row of a table: its index in the node's result and whether the node removed it (shown struck out). */
@Serializable
data class TableRowMeta(
    val row: Int,
    val removed: Boolean = false,
)

/** The cells of a table, by row and column. */
interface CellView {
    val cols: List<TableColumn>
    val rows: List<TableRowMeta>

    val rowsCount: Int get() = rows.size
    val colsCount: Int get() = cols.size

    operator fun get(row: Int, col: Int): Any? = cols.getOrNull(col)?.values?.getOrNull(row)

    /** The column of the field whose id is [id]. */
    fun colById(id: String): TableColumn? = cols.firstOrNull { it.id == id }

    /** The columns to write to a file, with their indexes: all of them, or only those of primitive types. */
    fun columnsToExport(onlyPrimitiveColumns: Boolean): List<Pair<Int, FieldInfo>> =
        cols.mapIndexedNotNull { index, column ->
            val type = column.fieldInfo.type
            if (onlyPrimitiveColumns && type !is PrimitiveType && type !is SemanticType) null
            else index to column.fieldInfo
        }
}

/** A [CellView] of the given columns and rows. */
@Serializable
data class ProvidedCellView(
    override val cols: List<TableColumn>,
    val rowsMeta: List<TableRowMeta>,
) : CellView {
    override val rows: List<TableRowMeta> get() = rowsMeta
}

/** Writes cell values as text, the way files and previews show them. */
object CellViewFormatter {
    fun formatValue(value: Any): String = when (value) {
        is Double -> if (value % 1.0 == 0.0 && value in -1e15..1e15) value.toLong().toString() else value.toString()
        is Float -> formatValue(value.toDouble())
        is java.math.BigDecimal -> value.stripTrailingZeros().toPlainString()
        else -> value.toString()
    }
}
