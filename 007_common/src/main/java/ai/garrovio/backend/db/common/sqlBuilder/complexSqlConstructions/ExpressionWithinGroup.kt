/*
 * Appends WITHIN GROUP(ORDER BY ...) after a wrapped expression, as in SQL ordered-set aggregates.
 * Copying transforms only the wrapped expression, while visiting reaches it and every order term.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class ExpressionWithinGroup(val e: Expression, private val orderByExpressions: List<OrderByExpr>) : Expression(),
    ComplexExpression {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +e

        +" WITHIN GROUP(ORDER BY "

        // With no order terms it writes ORDER BY 1, so the clause is never left empty.
        if (orderByExpressions.isNotEmpty()) {
            appendTo(orderByExpressions) {
                +it
            }
        } else {
            +"1"
        }

        +")"
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return ExpressionWithinGroup(transformer(e), orderByExpressions)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(e)
        orderByExpressions.forEach(transformer)
    }

    override fun equalTo(other: Any?): Boolean {
        // Sizes are compared before zip because zip stops at the shorter list, so a list that is
        // only a prefix of the other would otherwise match.
        return (other is ExpressionWithinGroup
                && orderByExpressions.size == other.orderByExpressions.size
                && orderByExpressions.zip(other.orderByExpressions).all { (e1, e2) -> e1.equalTo(e2) }
                && e.equalTo(other.e)
                ) || super.equalTo(other)
    }
}
