/*
 * Renders a window aggregate as KIND(column) OVER (PARTITION BY … ORDER BY … ROWS BETWEEN start
 * AND end), taking the frame bounds from a RowsWindow. It also hands its column, sort and
 * partition expressions to traversal callbacks and compares itself field by field against other
 * window functions.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.core.graph.introspection.kind.enums.EndingRowsKind
import ai.garrovio.core.graph.introspection.kind.enums.StartingRowsKind
import ai.garrovio.graph.types.RowsWindow

class WindowFunction(
    val aggregationKind: String,
    val column: Expression?,
    val window: RowsWindow,
    val sortBy: Collection<OrderByExpr>,
    val partitionBy: List<Column>,
    val isDraft: Boolean = false, // unused
) : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +aggregationKind
        +"("
        // A null column gives an empty argument list, so the output begins KIND() OVER (.
        column?.let {
            +it
        }
        +") OVER ("
        if (partitionBy.isNotEmpty()) {
            +"PARTITION BY "
            // Each partition column is appended as an Expression, comma separated.
            appendTo(partitionBy, ", ") { +(it as Expression) }
        }
        +OrderByQuery(sortBy)
        +" ROWS BETWEEN "
        // For example, numberOfStartingRows 3 with PRECEDING gives 3 PRECEDING, while
        // ALL_PRECEDING ignores the count.
        when (window.startingRowsKind) {
            StartingRowsKind.ALL_PRECEDING -> +"UNBOUNDED PRECEDING"
            StartingRowsKind.PRECEDING -> {
                +window.numberOfStartingRows.toString()
                +" PRECEDING"
            }

            StartingRowsKind.CURRENT_ROW -> +"CURRENT ROW"
            StartingRowsKind.FOLLOWING -> {
                +window.numberOfStartingRows.toString()
                +" FOLLOWING"
            }
        }
        +" AND "
        // The row count is read only for the PRECEDING and FOLLOWING ending kinds.
        when (window.endingRowsKind) {
            EndingRowsKind.PRECEDING -> {
                +window.numberOfEndingRows.toString()
                +" PRECEDING"
            }

            EndingRowsKind.CURRENT_ROW -> +"CURRENT ROW"
            EndingRowsKind.FOLLOWING -> {
                +window.numberOfEndingRows.toString()
                +" FOLLOWING"
            }

            EndingRowsKind.ALL_FOLLOWING -> +"UNBOUNDED FOLLOWING"
        }
        +")"
    }

    /**
     * Visits the optional column first, then each sort expression, then each partition column.
     */
    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        column?.let { transformer(it) }
        sortBy.forEach { transformer(it) }
        partitionBy.forEach { transformer(it) }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return this
    }

    override fun equalTo(other: Any?): Boolean {
        // Values that are not window functions fall back to the base comparison.
        if (other !is WindowFunction) return super.equalTo(other)

        // Compares the aggregation kind as a case-sensitive string, the column, both frame kinds
        // and counts, and the sort and partition lists pairwise after size checks; if any differ,
        // the trailing OR still lets the base equality decide.
        return this.aggregationKind == other.aggregationKind &&
            (column?.equalTo(other.column) ?: (other.column == null)) &&
            window.startingRowsKind == other.window.startingRowsKind && window.numberOfStartingRows == other.window.numberOfStartingRows &&
            window.endingRowsKind == other.window.endingRowsKind && window.numberOfEndingRows == other.window.numberOfEndingRows &&
            sortBy.size == other.sortBy.size && sortBy.zip(other.sortBy).all { (t, o) -> t.equalTo(o) } &&
            partitionBy.size == other.partitionBy.size && partitionBy.zip(other.partitionBy).all { (t, o) -> t.equalTo(o) } ||
            super.equalTo(other)
    }
}
