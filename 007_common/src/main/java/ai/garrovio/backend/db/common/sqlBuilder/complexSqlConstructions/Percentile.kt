package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

/**
 * Generates an SQL expression to calculate the percentile of a column.
 *
 * @param column the expression defining the column
 * @param percentile the expression defining the percentile
 */
class Percentile(val column: Expression, val percentile: Expression) : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            +"PERCENTILE_DISC ("
            +percentile
            +")"
            +"WITHIN GROUP(ORDER BY "
            +column
            +")"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return Percentile(transformer(column), percentile)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(column)
    }

    override fun equalTo(other: Any?): Boolean {
        return (other is Percentile && this.column.equalTo(other.column) && this.percentile == other.percentile) ||
                super.equalTo(other)
    }
}
