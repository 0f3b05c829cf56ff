/*
 * Renders an enum value in the form the active dialect expects: it is converted first, then quoted
 * as a string literal or written raw.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral

class EnumValue(
    val value: String
) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
       val convertedEnum = db.dialect.dataTypeProvider.convertEnum(value)

        // Dialects without string enums get the converted text inlined unquoted.
        if (db.dialect.supportsStringEnums) {
            convertedEnum.stringLiteral().toQueryBuilder(this);
        } else {
            +convertedEnum
        }
    }

    /**
     * Quotes the original value and skips dialect conversion.
     */
    fun asLiteral(): Expression {
        return value.stringLiteral();
    }

    override fun equalTo(other: Any?): Boolean {
        return other is EnumValue && other.value == value
    }

    /**
     * This is a leaf node, so there are no sub-expressions to visit.
     */
    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
    }

}
