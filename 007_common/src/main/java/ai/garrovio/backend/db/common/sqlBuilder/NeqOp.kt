/*
 * Inequality comparison rendered with <>; copyWith rebuilds a NeqOp so transformations keep the
 * operator.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NeqOp(expr1: Expression, expr2: Expression) : ComparisonOp(expr1, expr2, "<>") {
	override fun copyWith(transformer: (Expression) -> Expression): Expression {
		return NeqOp(transformer(expr1), transformer(expr2))
	}
}
