/*
 * Compares two expressions with the SQL <= operator; copyWith rebuilds it from transformed
 * operands.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class LessEqOp(expr1: Expression, expr2: Expression) :
	ComparisonOp(expr1, expr2, "<=") {

	override fun copyWith(transformer: (Expression) -> Expression) =
		LessEqOp(transformer(expr1), transformer(expr2))
}
