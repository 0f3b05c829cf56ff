/*
 * Wraps an expression in a SQL CAST to NUMERIC. copyWith rebuilds the node around the transformed
 * child, so tree rewrites keep the cast, and equalTo compares the wrapped expressions.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

/**
 * Ensures an expression is treated as a number by casting it to NUMERIC
 */
internal class NumericCast(val e: Expression): Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.invoke {
            +"CAST("
            +this@NumericCast.e
            +" AS NUMERIC)"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return NumericCast(transformer(e))
    }

    override fun equalTo(other: Any?): Boolean {
        // Equal inner expressions mean equal casts; otherwise the base class decides.
        if (other is NumericCast && e.equalTo(other.e)) {
            return true
        }
        return super.equalTo(other)
    }
}
