/*
 * Renders a PostgreSQL subquery that runs regexp_matches on input and pattern, appending flags
 * only when given, and gathers element one of each result row into a single array.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class AllMatches(
    val input: Expression,
    val pattern: Expression,
    val flags: Expression?
) : Expression() {
    /**
     * Nullable because array_agg over zero match rows yields NULL rather than an empty array.
     */
    override val nullable = true
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"(select array_agg(i) from (select (regexp_matches("
        +input
        +", "
        +pattern
        if (flags != null) {
            +", "
            +flags
        }
        +"))[1] i) t)"
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return AllMatches(transformer(input), transformer(pattern), flags?.let(transformer))
    }

    override fun equalTo(other: Any?): Boolean {
        return other is AllMatches &&
                input.equalTo(other.input) &&
                pattern.equalTo(other.pattern) &&
                (flags?.equalTo(other.flags) ?: (other.flags == null)) || super.equalTo(other)
    }
}
