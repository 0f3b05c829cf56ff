/*
 * Renders an ORDER BY clause from order expressions, or nothing when there are none. The pair
 * constructor wraps each pair in OrderWithoutNull, so it gives no control over null placement.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.core.graph.introspection.kind.enums.SortKind

class OrderByQuery(orderByExpressions: Collection<Expression>): Expression() {
    private val orderByExpressions: Collection<Expression>

    constructor(vararg orderByArray: Pair<Expression, SortKind>) : this (
        orderByArray.map { OrderWithoutNull(it) },
    )

    init {
        // Qualified because the constructor parameter and the property share the same name.
        this@OrderByQuery.orderByExpressions = orderByExpressions
    }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder orderBy@{
        // The early return prevents a bare " ORDER BY " from being emitted. The leading space lets
        // the clause follow prior SQL directly.
        if (orderByExpressions.isEmpty()) return@orderBy
        this.append(" ORDER BY ")
        appendTo(orderByExpressions) { +it }
    }
}
