/*
 * Binary modulo expression rendered as (expr1 % expr2), nullable or side-effecting when either
 * operand is; copyWith and forEachSubExpression handle expr1 before expr2.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class ModOp(val expr1: Expression, val expr2: Expression) : Expression() {
	override val nullable = expr1.nullable || expr2.nullable
	override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
		append('(', expr1, " % ", expr2, ')')
	}

	override val hasSideEffects = expr1.hasSideEffects || expr2.hasSideEffects

	override fun copyWith(transformer: (Expression) -> Expression): Expression {
		return ModOp(transformer(expr1), transformer(expr2))
	}

	override fun forEachSubExpression(transformer: (Expression) -> Unit) {
		transformer(expr1)
		transformer(expr2)
	}

	override fun equalTo(other: Any?): Boolean {
		// Operands are compared by position, so a % b does not equal b % a.
		return other is ModOp && expr1.equalTo(other.expr1) && expr2.equalTo(other.expr2) || super.equalTo(other)
	}

	override fun toString(): String = "($expr1 % $expr2)"
}
