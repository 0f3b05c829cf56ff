/*
 * A SQL expression that renders as the quoted identifier RowNum and has no sub-expressions.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class RowNum(): Expression() {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            append("\"RowNum\"")
        }
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {}

    /**
     * Any two RowNum instances count as equal, since they carry no state.
     */
    override fun equalTo(other: Any?): Boolean = other is RowNum
}
