package ai.garrovio.backend.db.common.sqlBuilder

/**
 * Represents an SQL operator that adds the expressions [expr1] and [expr2].
 */
class PlusOp(expr1: Expression, expr2: Expression) : CustomOperator("+", expr1, expr2) {
    override fun copyWith(transformer: (Expression) -> Expression): Expression = PlusOp(transformer(expr1), transformer(expr2))
    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr1)
        transformer(expr2)
    }
}
