/*
 * Renders SQL current_timestamp. Any Now equals any other Now, and other comparisons fall back to
 * the base equality.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class Now : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"current_timestamp"
    }

    override fun equalTo(other: Any?): Boolean {
        return other is Now || super.equalTo(other)
    }
}
