/*
 * Renders one ORDER BY term for a sort key whose null placement matters: the column, a space and
 * the sort direction's name, then NULLS FIRST or NULLS LAST picked from the stored null location.
 * Equality compares column, null location and direction together, and visiting sub-expressions
 * reaches only the column.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.core.graph.introspection.kind.enums.SpecialValuesLocation

class OrderWithNull(private val nullableSortBy: NullableSortBy) : OrderByExpr() {

    companion object {
        fun fromColumn(column: Column): OrderWithNull {
            return OrderWithNull(NullableSortBy(column))
        }
    }

    override val column: Expression
        get() = nullableSortBy.column

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +nullableSortBy.column
        +" ${nullableSortBy.sortOrder.name}"
        when (nullableSortBy.nullOrder) {
            SpecialValuesLocation.FIRST -> +" NULLS FIRST "
            SpecialValuesLocation.LAST -> +" NULLS LAST "
        }
    }

    /**
     * && binds tighter than ||, so a match needs all three fields equal, or else the parent's
     * equalTo to hold.
     */
    override fun equalTo(other: Any?): Boolean = other is OrderWithNull &&
            nullableSortBy.column.equalTo(other.nullableSortBy.column) &&
            nullableSortBy.nullOrder == other.nullableSortBy.nullOrder &&
            nullableSortBy.sortOrder == other.nullableSortBy.sortOrder ||
            super.equalTo(other)

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer.invoke(nullableSortBy.column)
    }
}
