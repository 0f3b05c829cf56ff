/*
 * A singleton with no sub-expressions and always nullable. It equals itself or anything the base
 * equality accepts.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

/** Represents the SQL `NULL` literal. */
object Null: Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { +"NULL" }

    /**
     * Left empty because there are no children, so traversals stop here.
     */
    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
    }

    override val nullable: Boolean get() = true
    override fun equalTo(other: Any?): Boolean = other is Null || super.equalTo(other)

    /**
     * Gives a fixed name instead of the default object text.
     */
    override fun toString(): String = "Null"
}
