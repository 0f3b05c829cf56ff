/*
 * Emits the constant jsonb empty array literal; it has no operands to transform, and every
 * EmptyArray equals every other EmptyArray.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class EmptyArray : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"'[]'::jsonb"
    }

    override fun equalTo(other: Any?): Boolean = other is EmptyArray || super.equalTo(other)
}
