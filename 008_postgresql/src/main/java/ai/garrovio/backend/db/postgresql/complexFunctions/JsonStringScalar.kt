/*
 * Renders a PostgreSQL expression that pulls a JSON value out as text, using the #>> operator with
 * an empty path so the whole value comes back unquoted.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

internal class JsonStringScalar(val e: Expression) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.invoke {
            +"("
            +this@JsonStringScalar.e
            +" #>> '{}')"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return JsonStringScalar(transformer(e))
    }

    override fun equalTo(other: Any?): Boolean {
        // A match on the wrapped expression means equal nodes; anything else defers to the base
        // comparison.
        if (other is JsonStringScalar && e.equalTo(other.e)) {
            return true
        }
        return super.equalTo(other)
    }
}
