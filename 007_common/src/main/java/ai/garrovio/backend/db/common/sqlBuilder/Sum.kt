/*
 * Models the SQL SUM aggregate over one expression, taking nullability and side effects from that
 * expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class Sum(val expr: Expression) : Function() {

    override val nullable: Boolean = expr.nullable

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        append("SUM(", expr, ")")
    }

    override val hasSideEffects: Boolean = expr.hasSideEffects

    /**
     * Equal when the wrapped expressions are equal, else defers to the base check; copyWith
     * rebuilds the sum around the transformed child.
     */
    override fun equalTo(other: Any?): Boolean = other is Sum && this.expr.equalTo(other.expr) || super.equalTo(other)
    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return Sum(transformer(expr))
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
    }
}
