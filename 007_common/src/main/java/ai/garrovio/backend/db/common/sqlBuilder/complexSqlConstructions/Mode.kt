/*
 * Represents the SQL ordered-set aggregate MODE() WITHIN GROUP (ORDER BY column), the most
 * frequent value. Copying, traversal and equality all work through its single wrapped column.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class Mode(val column: Expression) : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"MODE ()"
        +" WITHIN GROUP(ORDER BY "
        + column
        +")"
    }

    /**
     * Builds a new Mode around the transformed column rather than changing this one.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression = Mode(transformer(column))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(column)
    }

    override fun equalTo(other: Any?): Boolean = (other is Mode && column.equalTo(other.column)) || super.equalTo(other)
}
