/*
 * Filters, sorts and groups a CellView in memory, each call returning a new ProvidedCellView.
 * Filtering and sorting first choose row indices, then selectRows copies every column and the row
 * metadata at those indices. Grouping instead builds fresh columns whose rows are the groups. All
 * three share compareValues and isEmpty, so filters, sorts and Min or Max treat numbers, text,
 * null and empty text the same way. A column id that is not in the view makes requireColumn throw
 * IllegalArgumentException.
 */
package ai.garrovio.expressions.onsitecalculations

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.introspection.field.FieldModificationStatus
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.table.CellView
import ai.garrovio.core.table.ProvidedCellView
import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableRowMeta
import ai.garrovio.core.table.views.ViewAggregation
import ai.garrovio.core.table.views.ViewFilterBy
import ai.garrovio.core.table.views.ViewFilterOperator
import ai.garrovio.core.table.views.ViewGroupByValue
import ai.garrovio.core.table.views.ViewSortBy
import ai.garrovio.types.graph.expression.PrimitiveType

/*
 * Views computed on the rows already loaded (a dataset's variant, a preview), not in the database.
 * Values compare as numbers when both are numbers, otherwise as texts; empty values come last.
 */

/** The rows of [cellView] that pass every filter of [filterBy]. */
fun applyViewFilterBy(cellView: CellView, filterBy: List<ViewFilterBy>): CellView {
    // With no filters the same view object comes back, not a copy.
    if (filterBy.isEmpty()) return cellView
    // Columns are looked up before any row is read, so an unknown column id fails even on a view
    // with no rows.
    val filters = filterBy.map { filter -> requireColumn(cellView, filter.columnId) to filter }
    // A row stays only if it passes all filters, which are ANDed; getOrNull turns a column shorter
    // than the row list into null, which counts as empty.
    val kept = cellView.rows.indices.filter { row ->
        filters.all { (column, filter) -> passes(column.values.getOrNull(row), filter) }
    }
    return selectRows(cellView, kept)
}

/** The rows of [cellView] ordered by [sortBy] (the first sort first; ties keep their order). */
fun applyViewSortBy(cellView: CellView, sortBy: List<ViewSortBy>): CellView {
    if (sortBy.isEmpty()) return cellView
    val sorts = sortBy.map { requireColumn(cellView, it.columnId) to it.sortKind }
    // Compares row indices by each sort in turn, and the first non-zero result decides. With Name
    // ascending then Price DESC, rows ("b",1), ("a",5), ("a",9) end as ("a",9), ("a",5), ("b",1).
    val comparator = Comparator<Int> { a, b ->
        for ((column, kind) in sorts) {
            val compared = compareCells(column.values.getOrNull(a), column.values.getOrNull(b), kind)
            if (compared != 0) return@Comparator compared
        }
        0
    }
    // sortedWith is a stable sort, which is why rows equal under every sort keep their original
    // relative order.
    return selectRows(cellView, cellView.rows.indices.sortedWith(comparator))
}

/**
 * One row per distinct values of the columns [groupByColumns], holding those values and the
 * aggregations [groupByValues] of the group's rows, in the order the groups first appear.
 * With no grouping columns the view is returned as it is.
 */
fun applyViewGroupBy(
    cellView: CellView,
    groupByColumns: List<String>,
    groupByValues: List<ViewGroupByValue>,
): CellView {
    // groupByValues are ignored in this case too, and the view comes back unaggregated.
    if (groupByColumns.isEmpty()) return cellView
    val keys = groupByColumns.map { requireColumn(cellView, it) }
    // LinkedHashMap keeps groups in first-appearance order. Keys are lists of raw cell values
    // compared with equals, so 1L and 1.0, or "a" and "A", fall into different groups, and null is
    // a key like any other.
    val groups = LinkedHashMap<List<Any?>, MutableList<Int>>()
    cellView.rows.indices.forEach { row ->
        groups.getOrPut(keys.map { it.values.getOrNull(row) }) { mutableListOf() }.add(row)
    }
    // Key columns keep their source FieldInfo; the nth entry of each key list belongs to the nth
    // column of groupByColumns.
    val keyColumns = keys.mapIndexed { index, column -> TableColumn(column.fieldInfo, groups.keys.map { it[index] }) }
    // The nth value of each aggregated column comes from the nth group; it lines up with the key
    // columns because both iterate the same map.
    val valueColumns = groupByValues.map { value ->
        val column = requireColumn(cellView, value.columnId)
        TableColumn(
            aggregatedField(column.fieldInfo, value.aggregation),
            groups.values.map { rows -> aggregate(rows.map { column.values.getOrNull(it) }, value.aggregation) },
        )
    }
    // Row metadata is renumbered from 0 up to the number of groups; the source rows' metadata is
    // not carried over.
    return ProvidedCellView(keyColumns + valueColumns, List(groups.size) { TableRowMeta(it) })
}

private fun requireColumn(cellView: CellView, columnId: String): TableColumn =
    requireNotNull(cellView.colById(columnId)) { "Column $columnId is not in the table" }

/**
 * Each column keeps only the given rows, in the given order, and row metadata is taken at the same
 * indices, so every index must be valid in cellView.rows.
 */
private fun selectRows(cellView: CellView, rows: List<Int>): CellView = ProvidedCellView(
    cols = cellView.cols.map { column -> column.copyWithRows { values -> rows.map { values.getOrNull(it) } } },
    rowsMeta = rows.map { cellView.rows[it] },
)

/**
 * Null and any value whose text is empty count as empty; a blank string such as "  " does not.
 */
private fun isEmpty(value: Any?): Boolean = value == null || value.toString().isEmpty()

/**
 * Numbers, and strings that parse as numbers after trimming such as " 12 ", become doubles.
 * Anything else, dates included, gives null.
 */
private fun asNumber(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull()
    else -> null
}

/**
 * Compares as numbers when both sides read as numbers, otherwise as text ignoring case: "10" vs
 * "9" gives positive, while "10" vs "abc" compares as text and gives negative.
 */
private fun compareValues(a: Any, b: Any): Int {
    val x = asNumber(a)
    val y = asNumber(b)
    return if (x != null && y != null) x.compareTo(y) else a.toString().compareTo(b.toString(), ignoreCase = true)
}

/**
 * Empty cells sort after all others in both directions, because these checks come before the DESC
 * swap.
 */
private fun compareCells(a: Any?, b: Any?, kind: SortKind): Int = when {
    isEmpty(a) && isEmpty(b) -> 0
    isEmpty(a) -> 1
    isEmpty(b) -> -1
    kind == SortKind.DESC -> compareValues(b!!, a!!)
    else -> compareValues(a!!, b!!)
}

/**
 * A missing filter value reads as empty text. Value comparisons go through compareValues, so with
 * expected "10" a cell "7" fails Greater, since 7 < 10 numerically.
 */
private fun passes(value: Any?, filter: ViewFilterBy): Boolean {
    val expected = filter.value.orEmpty()
    val text = value?.toString().orEmpty()
    return when (filter.operator) {
        ViewFilterOperator.IsEmpty -> isEmpty(value)
        ViewFilterOperator.IsNotEmpty -> !isEmpty(value)
        // Equals and the ordering operators never match an empty cell, while NotEquals always
        // does.
        ViewFilterOperator.Equals -> !isEmpty(value) && compareValues(value!!, expected) == 0
        ViewFilterOperator.NotEquals -> isEmpty(value) || compareValues(value!!, expected) != 0
        // Text operators ignore case and read a null cell as empty text; an empty expected value
        // makes Contains, StartsWith and EndsWith keep every row.
        ViewFilterOperator.Contains -> text.contains(expected, ignoreCase = true)
        ViewFilterOperator.NotContains -> !text.contains(expected, ignoreCase = true)
        ViewFilterOperator.StartsWith -> text.startsWith(expected, ignoreCase = true)
        ViewFilterOperator.EndsWith -> text.endsWith(expected, ignoreCase = true)
        ViewFilterOperator.Greater -> !isEmpty(value) && compareValues(value!!, expected) > 0
        ViewFilterOperator.GreaterOrEqual -> !isEmpty(value) && compareValues(value!!, expected) >= 0
        ViewFilterOperator.Less -> !isEmpty(value) && compareValues(value!!, expected) < 0
        ViewFilterOperator.LessOrEqual -> !isEmpty(value) && compareValues(value!!, expected) <= 0
    }
}

/**
 * The new field's id and name come from the aggregation's enum name: Sum over a field with id
 * price and name Price gives id price_Sum and name Sum(Price).
 */
private fun aggregatedField(field: FieldInfo, aggregation: ViewAggregation): FieldInfo = FieldInfo(
    id = "${field.id}_${aggregation.name}",
    name = "${aggregation.name}(${field.name})",
    type = when (aggregation) {
        ViewAggregation.Count, ViewAggregation.CountDistinct -> PrimitiveType.Integer
        ViewAggregation.Avg -> PrimitiveType.Float
        // Sum stays Integer only for an Integer field; Min, Max and First keep the source type.
        ViewAggregation.Sum -> if (field.type == PrimitiveType.Integer) PrimitiveType.Integer else PrimitiveType.Float
        ViewAggregation.Min, ViewAggregation.Max, ViewAggregation.First -> field.type
    },
    oldName = field.name,
    modificationStatus = FieldModificationStatus.Added,
)

private fun aggregate(values: List<Any?>, aggregation: ViewAggregation): Any? {
    // Empty cells are left out of every aggregation except First. Non-numeric text is skipped by
    // Sum and Avg but still counted by Count.
    val present = values.filterNot(::isEmpty)
    val numbers = present.mapNotNull(::asNumber)
    return when (aggregation) {
        ViewAggregation.Count -> present.size.toLong()
        ViewAggregation.CountDistinct -> present.distinct().size.toLong()
        // The double sum becomes a Long only when every present value is a Long or Int: [2L, 3L]
        // gives 5L, but [2L, "3"] gives 5.0. With no numeric value the result is null.
        ViewAggregation.Sum -> if (numbers.isEmpty()) null else numbers.sum().let { sum ->
            if (present.all { it is Long || it is Int }) sum.toLong() else sum
        }
        ViewAggregation.Avg -> if (numbers.isEmpty()) null else numbers.average()
        ViewAggregation.Min -> present.minWithOrNull(::compareValues)
        ViewAggregation.Max -> present.maxWithOrNull(::compareValues)
        // First takes the group's first cell even when that cell is empty.
        ViewAggregation.First -> values.firstOrNull()
    }
}
