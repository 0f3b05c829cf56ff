/*
 * Renders an ORDER BY term with no null-placement clause, from an expression and a direction given
 * separately or as a pair.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionAlias
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.append
import ai.garrovio.core.graph.introspection.kind.enums.SortKind

class OrderWithoutNull : OrderByExpr {
    override val column: Expression
    val sortOrder: SortKind

    constructor(column: Expression, sortOrder: SortKind) {
        this.column = column
        this.sortOrder = sortOrder
    }

    constructor(pair: Pair<Expression, SortKind>) : this(pair.first, pair.second)

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // An aliased column is written by its alias rather than its full expression, then a space
        // and the direction name.
        append(
            (column as? ExpressionAlias)?.alias ?: column,
            " ", sortOrder.name
        )
    }

    override fun equalTo(other: Any?): Boolean {
        return (other is OrderWithoutNull && column.equalTo(other.column) && sortOrder == other.sortOrder) || super.equalTo(
            other
        )
    }

    /**
     * Only the column is visited; the direction is an enum, not an expression.
     */
    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(column)
    }
}
