/*
 * Models a grouped string-concatenation aggregate over one expression, with an optional separator,
 * a distinct flag and ordering pairs. The SQL text is produced by the current database dialect's
 * function provider.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import kotlin.Pair

class GroupConcat(val expr: Expression, val separator: String?, val distinct: Boolean, vararg val orderBy: Pair<Expression, SortKind>) : Function() {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.db.dialect.functionProvider.groupConcat(this, queryBuilder)
    }

    override fun equalTo(other: Any?): Boolean {
        // Since && binds tighter than ||, this matches on expr, separator and distinct, or falls
        // back to the superclass check.
        return other is GroupConcat && expr.equalTo(other.expr) && separator == other.separator && distinct == other.distinct || super.equalTo(other)
    }

    /**
     * Only expr goes through the transformer; the orderBy pairs are reused unchanged.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression = GroupConcat(transformer(expr), separator, distinct, *orderBy)
    override fun forEachSubExpression(transformer: (Expression) -> Unit) = transformer(expr)
}
