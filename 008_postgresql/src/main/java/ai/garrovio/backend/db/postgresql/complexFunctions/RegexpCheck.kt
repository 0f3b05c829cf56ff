package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import kotlin.text.Regex

internal class RegexpCheck(val input: Expression, pattern: String) : Expression() {
    override val nullable = true

    /**
     * Anchoring forces a whole-input match. Patterns already wrapped stay as they are, so copyWith
     * doesn't wrap twice.
     */
    val pattern = if (pattern.startsWith("^(") && pattern.endsWith(")$")) {
        pattern
    } else {
        "^($pattern)$"
    }

    init {
        // fails early on an invalid pattern
        Regex(pattern)
    }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.invoke {
            +"((regexp_match("
            +this@RegexpCheck.input
            +","
            +"'${this@RegexpCheck.pattern.replace("'", "''")}'"
            +"))[1])"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return RegexpCheck(transformer(input), pattern)
    }

    override fun equalTo(other: Any?): Boolean {
        if (other is RegexpCheck && input.equalTo(other.input) && pattern == other.pattern) {
            return true
        }
        return super.equalTo(other)
    }

    override fun toString(): String {
        return "RegexpCheck($input, '$pattern')"
    }
}
