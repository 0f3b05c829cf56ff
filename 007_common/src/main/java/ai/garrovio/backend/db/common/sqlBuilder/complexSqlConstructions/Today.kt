/*
 * Renders the SQL current_date keyword; it holds no state, so any two instances count as equal.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class Today() : Expression(), ComplexExpression {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) =
        queryBuilder {
            +"current_date"
        }


    /**
     * When the other object is not a Today, the base class check decides.
     */
    override fun equalTo(other: Any?): Boolean =
        other is Today
                || super.equalTo(other)
}
