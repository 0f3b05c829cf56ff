/*
 * Multiplication of two expressions rendered with the * operator; copyWith rebuilds it from the
 * transformed operands.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class TimesOp(expr1: Expression, expr2: Expression) : CustomOperator("*", expr1, expr2) {
    override fun copyWith(transformer: (Expression) -> Expression): Expression = TimesOp(transformer(expr1), transformer(expr2))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr1)
        transformer(expr2)
    }
}
