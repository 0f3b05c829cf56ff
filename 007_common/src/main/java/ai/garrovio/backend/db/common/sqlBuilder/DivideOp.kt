/*
 * Division expression using the "/" custom operator. copyWith rebuilds it from both transformed
 * operands.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class DivideOp(
    dividend: Expression,
    divisor: Expression
) : CustomOperator("/", dividend, divisor) {

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return DivideOp(transformer(expr1), transformer(expr2))
    }

}
