/*
 * Renders a COUNT aggregate over one expression, with an optional DISTINCT, as in COUNT(DISTINCT
 * x), keeping the inner expression's side effects.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class Count(
    val expr: Expression,
    val distinct: Boolean = false
) : Function() {
    /**
     * SQL COUNT gives 0 rather than NULL when no rows match, so the result is never nullable.
     */
    override val nullable = false

    override val hasSideEffects = this.expr.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            +"COUNT("
            if (distinct) {
                +"DISTINCT "
            }
            +expr
            +")"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return Count(transformer(expr), distinct)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
    }

    override fun equalTo(other: Any?): Boolean {
        return other is Count && this.expr.equalTo(other.expr) && this.distinct == other.distinct || super.equalTo(other)
    }
}
