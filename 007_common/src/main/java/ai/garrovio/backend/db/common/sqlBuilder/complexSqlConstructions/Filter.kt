package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

/**
 * An [Expression] class that represents a `FILTER` clause in a SQL query.
 *
 * Filter Construction allow any aggregation function(max, count..) with custom `where` expression optionaly
 */
class Filter(val aggregation: Expression, val whereExpr: Expression) : Expression(), ComplexExpression {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        db.dialect.functionProvider.filter(aggregation, whereExpr, this)
    }


    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return Filter(transformer(aggregation), transformer(whereExpr))
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(aggregation)
        transformer(whereExpr)
    }


    override fun equalTo(other: Any?): Boolean {
        return (other is Filter && aggregation.equalTo(other.aggregation) && whereExpr.equalTo(other.whereExpr))
                || super.equalTo(other)
    }

}
