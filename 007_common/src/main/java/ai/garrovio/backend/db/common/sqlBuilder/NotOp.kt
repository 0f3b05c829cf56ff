/*
 * Logical negation that wraps its operand as NOT (...), taking nullability and side effects from
 * the operand.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NotOp(val expr: Expression) : Op() {
    override val nullable: Boolean = expr.nullable
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // The parentheses keep the negation over the whole operand, so a AND b becomes NOT (a AND
        // b) rather than NOT a AND b.
        append("NOT (", expr, ")")
    }

    override val hasSideEffects = expr.hasSideEffects

    override fun equalTo(other: Any?): Boolean {
        return other is NotOp && expr.equalTo(other.expr) || super.equalTo(other)
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return NotOp(transformer(expr))
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
    }

    override fun toString(): String {
        return "not($expr)"
    }
}
