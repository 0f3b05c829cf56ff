/*
 * Wraps an expression in an ORDER BY clause. Rendering emits the inner expression first, then the
 * clause built from the order-by entries.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class OrderedExpression(
    private val e: Expression,
    private val orderByExpressions: List<OrderByExpr>,
) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder): Unit = queryBuilder {
        +e
        +OrderByQuery(orderByExpressions)
    }

    /**
     * The size check is needed because zip stops at the shorter list. Otherwise a prefix of the
     * entries could count as equal. Entries are compared in order; if any check fails,
     * super.equalTo decides.
     */
    override fun equalTo(other: Any?): Boolean =
        (other is OrderedExpression &&
                orderByExpressions.size == other.orderByExpressions.size &&
                orderByExpressions.zip(other.orderByExpressions).all {
                    (t1, t2) ->
                        t1.equalTo(t2)
                } &&
                e.equalTo(other.e)) || super.equalTo(other)

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(e)
        // Visits the inner expression first, then each order-by entry in list order.
        orderByExpressions.forEach(transformer)
    }

}
