/*
 * Renders a parenthesised subquery that selects one column from a table under a WHERE condition.
 * LIMIT 1 keeps at most one row, so the subquery can stand where a single value is expected.
 * copyWith rewrites only the condition, and equality compares column, table and condition before
 * falling back to the base check.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table

/**
 * @param column - Column.
 * @param from - Table.
 * @param whereExpr - WHERE expression.
 */
class SelectExpression(val column: Column, val from: Table, val whereExpr: Expression) : Expression(),
    ComplexExpression {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) =
        queryBuilder {
            +"(SELECT "
            +column
            +" FROM "
            // The table writes itself through describe instead of being appended with + like the
            // column and the condition.
            from.describe(this)
            +" WHERE "
            +whereExpr
            +" LIMIT 1 OFFSET 0"
            +")"
        }

    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        SelectExpression(column, from, transformer(whereExpr))

    /**
     * The table is compared with == while the column and the condition use equalTo; when any of
     * them differs, the base class check still decides.
     */
    override fun equalTo(other: Any?): Boolean =
        other is SelectExpression &&
                whereExpr.equalTo(other.whereExpr) &&
                column.equalTo(other.column) &&
                from == other.from
                || super.equalTo(other)
}
