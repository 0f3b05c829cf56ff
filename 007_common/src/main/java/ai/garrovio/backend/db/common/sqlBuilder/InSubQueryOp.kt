/*
 * Renders the condition "expr IN (subquery)", with the query writing its own SQL between the
 * parentheses; nullability follows the left-hand expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class InSubQueryOp(val expr: Expression, val query: Query) : Op(), ComplexExpression {
    override val nullable: Boolean = expr.nullable

    override val hasSideEffects: Boolean = true


    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            (append(expr, " IN ("))
            query.appendSQL(this)
            +")"
        }
    }


    /**
     * Equal when expressions match and queries are ==, otherwise falls back to base equality.
     */
    override fun equalTo(other: Any?): Boolean =
        other is InSubQueryOp && expr.equalTo(other.expr) && query == other.query ||
                super.equalTo(other)

    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        InSubQueryOp(transformer(expr), query)

    /**
     * Only expr is visited; the subquery is never traversed.
     */
    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
    }

    override fun toString(): String = "($expr in 'somequery')"
}
