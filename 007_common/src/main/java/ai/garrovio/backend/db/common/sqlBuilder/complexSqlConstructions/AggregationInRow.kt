/*
 * Renders an aggregate function over a list of expressions as a scalar subquery: the params become
 * a one-column inline VALUES table named T with column c, and the aggregation is applied to T.c.
 * Copying and sub-expression visiting cover only the params, because the aggregation name is plain
 * text.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class AggregationInRow(
        private val aggregation: String,
        private val params: List<Expression>
) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder): Unit = queryBuilder {
        +"(SELECT "
        +aggregation
        +"(T.c)"

        +" FROM "

        +"(VALUES "
        // Each param is wrapped in its own parentheses, so it forms a separate one-column row.
        params.appendTo {
            +"("
            +it
            +")"
        }
        +") T (c)"
        +")"
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = AggregationInRow(
            aggregation,
            params.map(transformer)
    )

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        params.forEach(transformer)
    }

    override fun equalTo(other: Any?): Boolean {
        // Matches need the same aggregation text, the same param count and pairwise equal params
        // in order; anything else goes to the base check.
        return if (other is AggregationInRow && aggregation == other.aggregation && params.size == other.params.size && params.zip(other.params).all { (e1,e2) -> e1.equalTo(e2) } ) true
        else super.equalTo(other)
    }
}
