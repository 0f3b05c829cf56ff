/*
 * Renders a parenthesized SQL subquery that selects each named expression under its name as an
 * alias, optionally FROM a table. If any expression contains a RowNum node, the table is wrapped
 * in an inner subquery that adds a row-number column and is aliased back to the table's own
 * unquoted name. copyWith and forEachSubExpression hand only the expression values to tree
 * transforms, and the table is carried over unchanged.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.findChild
import ai.garrovio.expressions.language.common.AppDatabaseKeywords

class SelectAggregateExpressions(
    val from: Table?,
    val expressions: Map<String, Expression>
) : Expression(), ComplexExpression {

    /**
     * Computed on first use and then cached; it searches every expression tree for a RowNum node.
     */
    private val containsRowNum by lazy {
        expressions.values.any { expr ->
            expr.findChild { it is RowNum } != null
        }
    }

    // When a RowNum is used, the source table is wrapped in a subquery that adds the row number column.
    private fun describeFrom(queryBuilder: QueryBuilder): Unit = with(queryBuilder) {
        // Reached only when from is non-null, so this check should never throw.
        val table: Table = checkNotNull(from)
        if (containsRowNum) {
            invoke {
                +("(SELECT " + AppDatabaseKeywords.getRowNumberQuery(db.identity(table), false) + ", * FROM ")
                table.describe(this)
                +" as "
                +db.identifierManager.quote(table.nonQuotedTableName)
                +")"
            }
        } else {
            table.describe(this)
        }
    }

    override fun toQueryBuilder(queryBuilder: QueryBuilder): Unit = with(queryBuilder) {
        invoke {
            +"(SELECT "
            // Entries are emitted in map iteration order, each as "expr as name", joined through
            // appendTo.
            expressions.toList().appendTo { (name, expr) ->
                +expr
                +" as "
                +name
            }

            if (from != null) {
                +" FROM "
                describeFrom(queryBuilder)
            }

            +")"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        SelectAggregateExpressions(from, expressions.mapValues { transformer(it.value) })

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = expressions.values.forEach(transformer)

    /**
     * Order-sensitive: entries are zipped pairwise in iteration order, so the same entries in a
     * different order fail this branch and fall back to super.equalTo.
     */
    override fun equalTo(other: Any?): Boolean =
        other is SelectAggregateExpressions
                && from == other.from
                && expressions.size == other.expressions.size
                && expressions.toList().zip(other.expressions.toList()).all { (e1, e2) ->
            e1.second.equalTo(e2.second) && e1.first == e2.first
        }
                || super.equalTo(other)

    override fun toString(): String = "SelectAggregateExpressions(from=$from, expressions=$expressions)"
}
