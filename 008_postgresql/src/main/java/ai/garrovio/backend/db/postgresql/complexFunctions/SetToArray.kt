/*
 * Builds a scalar subquery that collects every element of a set-returning expression into one
 * PostgreSQL array with array_agg, aliasing each row as n.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

/**
 * Aggregates a set expression into an array
 */
internal class SetToArray(val set: Expression) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.invoke {
            +"(select array_agg(n) from "
            +this@SetToArray.set
            +" as n limit 1)"
        }
    }

    override fun equalTo(other: Any?): Boolean {
        if (other is SetToArray && set.equalTo(other.set)) {
            return true
        }
        return super.equalTo(other)
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return SetToArray(transformer(set))
    }
}
