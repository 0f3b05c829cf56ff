/*
 * Renders a wrapped column as the identifier produced by the database dialect, instead of as the
 * full column expression. The wrapped value is typed as any Expression, but it must be a Column
 * whenever the alias is rendered.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class ColumnAlias(val column: Expression) : Expression(), ComplexExpression {
    /**
     * The cast throws ClassCastException if column is not a Column.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder): Unit = queryBuilder {
        +(queryBuilder.db.identity(column as Column))
    }

    /**
     * The transformer must return a Column, or a later render fails at the cast.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression = ColumnAlias(
            transformer(column)
    )

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(column)
    }

    override fun equalTo(other: Any?): Boolean {
        return if (other is ColumnAlias && column.equalTo(other.column)) true
            else super.equalTo(other)
    }
}
