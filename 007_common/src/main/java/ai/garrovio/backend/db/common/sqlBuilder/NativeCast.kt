/*
 * Renders expr followed by ::type, with the type string inserted verbatim.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NativeCast(val expr: Expression, val type: String) : Expression() {
	override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
		append(expr)
		append("::$type")
	}
}
