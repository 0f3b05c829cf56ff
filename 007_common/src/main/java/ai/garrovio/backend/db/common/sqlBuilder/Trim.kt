/*
 * Wraps an expression in SQL TRIM(...), taking nullability and side effects from the wrapped
 * expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class Trim(val expr: Expression) : Function() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder { append("TRIM(", expr, ")") }
    }

    override val nullable: Boolean = expr.nullable

    override val hasSideEffects: Boolean = expr.hasSideEffects

    /**
     * Two Trim nodes match when their inner expressions match; otherwise the parent comparison
     * decides.
     */
    override fun equalTo(other: Any?): Boolean =
        (other is Trim && expr.equalTo(other.expr)) || super.equalTo(other)

    override fun copyWith(transformer: (Expression) -> Expression): Expression = Trim(transformer(expr))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
    }
}
