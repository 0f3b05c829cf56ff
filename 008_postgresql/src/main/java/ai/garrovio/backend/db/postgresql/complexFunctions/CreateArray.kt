/*
 * Renders the given expressions as a PostgreSQL ARRAY [ ... ] constructor through the query
 * builder.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class CreateArray(vararg val elements: Expression) : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"ARRAY [ "
        appendTo(elements.asIterable()) { +it }
        +" ]"
    }

    /**
     * Two instances match when their vararg arrays hold equal elements in the same order;
     * otherwise the base comparison decides.
     */
    override fun equalTo(other: Any?): Boolean =
        (other is CreateArray && elements.contentEquals(other.elements)) || super.equalTo(other)
}
