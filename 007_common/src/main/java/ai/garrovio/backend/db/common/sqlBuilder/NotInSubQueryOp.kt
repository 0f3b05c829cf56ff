/*
 * Tests that an expression is NOT IN a subquery, writing both into one builder. Only the left
 * expression is visited or transformed; copyWith keeps the same query object.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NotInSubQueryOp(val expr: Expression, val query: Query) : Op(), ComplexExpression {
    override val nullable = expr.nullable
    /**
     * Always reported as having side effects, whatever expr says.
     */
    override val hasSideEffects = true

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        append(expr, " NOT IN (")
        query.appendSQL(this)
        +")"
    }

    override fun equalTo(other: Any?): Boolean {
        return other is NotInSubQueryOp && expr.equalTo(other.expr) && query == other.query || super.equalTo(other)
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return NotInSubQueryOp(transformer(expr), query)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
    }

    override fun toString(): String = "($expr not in 'somequery')"
}
