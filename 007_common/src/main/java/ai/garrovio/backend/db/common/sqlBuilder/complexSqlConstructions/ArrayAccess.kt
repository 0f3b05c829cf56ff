/*
 * Renders a subscript of an array-valued expression as "(e)[index]", with equality and copying
 * applied to both parts.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class ArrayAccess(
        val e: Expression,
        val index: Expression
) : Expression() {
    /**
     * The result is always reported as nullable, whatever e and index are.
     */
    override val nullable: Boolean = true

    /**
     * The parentheses around e make the subscript apply to the whole expression, not just its last
     * term.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) : Unit = queryBuilder {
        +"("
        +e
        +")["
        +index
        +"]"
    }

    override fun equalTo(other: Any?): Boolean {
        return if (other is ArrayAccess && index.equalTo(other.index) && e.equalTo(other.e)) true
        else super.equalTo(other)
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = ArrayAccess(
            transformer(e),
            transformer(index)
    )
}
