/*
 * Renders a PostgreSQL array slice of e, wrapping each operand in parentheses so that any
 * expression nests without precedence issues.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class ArraySliced(val e: Expression, val start: Expression, val end: Expression) : Expression() {
    /**
     * Nullable since a NULL array or a NULL bound makes the slice NULL.
     */
    override val nullable = true
    /**
     * Both bounds are inclusive, so ARRAY[10,20,30,40] sliced with 2 and 3 gives {20,30}.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"("
        +e
        +")[("
        +start
        +"):("
        +end
        +")]"
    }

    override fun equalTo(other: Any?): Boolean =
        other is ArraySliced && start.equalTo(other.start) && end.equalTo(other.end) && e.equalTo(other.e)
                || super.equalTo(other)

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return ArraySliced(transformer(e), transformer(start), transformer(end))
    }
}
