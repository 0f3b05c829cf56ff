/*
 * Negated pattern match rendered with NOT LIKE; copyWith rebuilds a NotLikeOp around both
 * transformed operands.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NotLikeOp(expr1: Expression, expr2: Expression) :
    ComparisonOp(expr1, expr2, "NOT LIKE") {
    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return NotLikeOp(transformer(expr1), transformer(expr2))
    }
}
