/*
 * Casts e to PostgreSQL's jsonpath type with function-style cast syntax, and the outer parentheses
 * keep the cast one unit inside larger expressions; copyWith and equalTo follow its single
 * operand.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class JsonPath(val e: Expression) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"(jsonpath ("
        +e
        +"))"
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return JsonPath(transformer(e))
    }

    override fun equalTo(other: Any?): Boolean = other is JsonPath && e.equalTo(other.e) || super.equalTo(other)
}
