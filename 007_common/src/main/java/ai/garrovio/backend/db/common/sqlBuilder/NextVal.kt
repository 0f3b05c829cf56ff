/*
 * Expression for a sequence's next value, whose SQL is written by the current database dialect's
 * function provider rather than by this class.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NextVal(val seq: Sequence) : Function() {
	override fun toQueryBuilder(queryBuilder: QueryBuilder) {
		queryBuilder.db.dialect.functionProvider.nextVal(seq, queryBuilder)
	}

	override fun equalTo(other: Any?): Boolean {
		return other is NextVal && seq == other.seq || super.equalTo(other)
	}

	// A sequence reference has no sub-expressions.
	override fun forEachSubExpression(transformer: (Expression) -> Unit) {
	}
}
