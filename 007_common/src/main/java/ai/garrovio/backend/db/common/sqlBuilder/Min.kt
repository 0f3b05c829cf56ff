package ai.garrovio.backend.db.common.sqlBuilder

/**
 * SQL MIN aggregate over one expression, rendered as MIN(expr); nullability and side effects come
 * from the inner expression, and copyWith rebuilds it around the transformed argument, its only
 * sub-expression.
 */
class Min(val expr: Expression) : Function() {
	override val nullable: Boolean = expr.nullable
	override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
		append("MIN(", expr, ")")
	}

	override val hasSideEffects = expr.hasSideEffects

	override fun equalTo(other: Any?): Boolean {
		return other is Min && expr.equalTo(other.expr) || super.equalTo(other)
	}

	override fun copyWith(transformer: (Expression) -> Expression): Expression {
		return Min(transformer(expr))
	}

	override fun forEachSubExpression(transformer: (Expression) -> Unit) {
		transformer(expr)
	}
}
