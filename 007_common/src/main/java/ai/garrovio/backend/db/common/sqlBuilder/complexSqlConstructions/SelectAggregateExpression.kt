/*
 * Renders an expression as a parenthesized scalar subquery "(SELECT expression FROM source)",
 * leaving out FROM when there is no source table. If any node inside the expression is a RowNum,
 * the source is first wrapped in a subquery that adds a row-number column and is aliased with the
 * table's identity.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.findChild
import ai.garrovio.expressions.language.common.AppDatabaseKeywords

class SelectAggregateExpression(val from: Table?, val expression: Expression): Expression(), ComplexExpression {

    /**
     * Worked out once, on first use; since expression is a val, the result stays valid for this
     * instance.
     */
    private val containsRowNum: Boolean by lazy {
        expression.findChild { it is RowNum} != null
    }

    private fun describeFrom(queryBuilder: QueryBuilder){
        // Only toQueryBuilder calls this, and only when from is non-null; any other call with a
        // null from throws IllegalStateException.
        val from = checkNotNull(from)
        if (containsRowNum){
            /** Wraps the source in a subquery that adds a row number column:
             * (SELECT <ROW NUMBER>, * FROM <TABLE> as <TABLE_NAME>)
             * */
            queryBuilder {
                +("(SELECT "+AppDatabaseKeywords.getRowNumberQuery(db.identity(from), false)+", * FROM ")
                from.describe(this)
                +" as ${db.identity(from)}"
                +")"
            }
        } else from.describe(queryBuilder)
    }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            +"(SELECT "
            +expression
            // With no source, the output is just "(SELECT expression)".
            from?.let { +" FROM "; describeFrom(queryBuilder) }
            +")"
        }
    }

    /**
     * The source table is kept as it is; only the inner expression is transformed.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression = SelectAggregateExpression(from, transformer(expression))
    override fun forEachSubExpression(transformer: (Expression) -> Unit) { transformer(expression) }

    /**
     * When the type, table or expression differs, the result falls back to the superclass
     * comparison.
     */
    override fun equalTo(other: Any?): Boolean = other is SelectAggregateExpression && from == other.from && expression.equalTo(other.expression)
            || super.equalTo(other)

    override fun toString(): String {
        return "SelectAggregateExpression(from=$from, expression=$expression)"
    }
}
