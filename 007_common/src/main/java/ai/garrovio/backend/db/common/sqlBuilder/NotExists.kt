/*
 * NOT EXISTS test over a subquery, whose SQL is written into the same query builder between
 * parentheses.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NotExists(val query: Query) : Op() {
	override val nullable = false
	/**
	 * Reported as having side effects whatever the subquery contains.
	 */
	override val hasSideEffects = true
	override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
		append("NOT EXISTS (")
		query.appendSQL(this)
		append(")")
	}

	override fun equalTo(other: Any?): Boolean {
		// Subqueries are compared with ==, not with equalTo.
		return other is NotExists && query == other.query || super.equalTo(other)
	}

	override fun toString(): String = "not exists('somequery')"

	// The subquery is not transformed.
	override fun copyWith(transformer: (Expression) -> Expression): Expression {
		return this
	}

	override fun forEachSubExpression(transformer: (Expression) -> Unit) {
	}
}
