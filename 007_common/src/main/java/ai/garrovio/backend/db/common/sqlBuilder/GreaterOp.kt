/*
 * Represents a greater-than comparison, handing both operands and the ">" operator to
 * ComparisonOp.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class GreaterOp : ComparisonOp {
    constructor(expr1: Expression, expr2: Expression) : super(expr1, expr2, ">")

    /**
     * Builds a new GreaterOp from both transformed operands, keeping their order.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression =
            GreaterOp(transformer(expr1), transformer(expr2))
}
