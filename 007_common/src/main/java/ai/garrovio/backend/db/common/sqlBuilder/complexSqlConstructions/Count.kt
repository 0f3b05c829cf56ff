/*
 * Renders an SQL COUNT aggregate as COUNT(*), COUNT(x) or COUNT(DISTINCT x), and supports copying,
 * visiting and structural comparison of its single optional column.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class Count(val column: Expression?, val distinct: Boolean = false) : Expression(), ComplexExpression {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"COUNT("

        // A null column always yields COUNT(*), so the distinct flag is ignored in that case.
        if (column == null) {
            +"*"
        } else {
            if (distinct) {
                +"DISTINCT "
            }
            +column
        }

        +")"
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return Count(column?.let(transformer), distinct)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        column?.let(transformer)
    }

    /**
     * Counts match when both columns are null or structurally equal and their flags agree;
     * otherwise the base comparison decides.
     */
    override fun equalTo(other: Any?): Boolean {
        return (
                other is Count && (column?.equalTo(other.column) ?: (other.column == null))
                        && distinct == other.distinct
                ) || super.equalTo(other)
    }
}
