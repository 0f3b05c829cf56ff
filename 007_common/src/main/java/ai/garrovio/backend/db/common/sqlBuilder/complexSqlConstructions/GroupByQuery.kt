/*
 * Renders a grouped aggregation as an inner SELECT wrapped by an outer SELECT aliased T. The inner
 * query outputs an optional system row id, then each group-by expression, then each aggregate,
 * renamed COL0, COL1 and so on in that order. It groups by the group-by expressions and applies
 * OrderByQuery for fieldsToOrderBy. The outer query may prepend draft meta values and sorts by
 * aggregations, finding each by position. Because of this, aggregatedFields must follow the same
 * order as aggregatedExpressions, so that an aggregation's field index maps to its COL alias.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionAlias
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.core.graph.introspection.kind.enums.SpecialValuesLocation
import ai.garrovio.graph.declared.CompiledSortByColumnOrAggregation
import ai.garrovio.types.graph.field.CompiledField

class GroupByQuery(
    val sourceTable: Table,
    val aggregatedFields: List<CompiledField>,
    val aggregatedExpressions: List<Expression>,
    val groupBy: List<Expression>,
    private val fieldsToOrderBy: Collection<OrderByExpr>,
    private val aggregationsToOrderBy: List<CompiledSortByColumnOrAggregation>,
    private val isDraft: Boolean = false,
    private val systemRowIdColumn: Expression? = null,
    insertColumns: List<Column>
) : Query(insertColumns) {


    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        +"SELECT "
        if (isDraft) addDefaultMetaValues()
        +"* FROM ("
        +"SELECT "
        // One counter runs across both loops, so aggregate aliases continue after the group-by
        // ones.
        var newColumnIdx = 0
        if (systemRowIdColumn != null) {
            +systemRowIdColumn
            +", "
        }
        groupBy.forEach {
            +it
            +" as ${"COL${newColumnIdx++}".quoteIdentifier()}"
            +","
        }
        aggregatedExpressions.appendTo {
            +it
            +" as ${"COL${newColumnIdx++}".quoteIdentifier()}"
        }
        // The source table goes straight into FROM, unwrapped, unlike JoinWithDictionaryQuery.
        append(" FROM ")
        sourceTable.describe(queryBuilder)
        if (groupBy.isNotEmpty()) {
            append(" GROUP BY ")
            groupBy.appendTo { expr ->
                // if our expression is presented with ExpressionAlias class, just remove this alias presentation (only for GROUP BY section)
                val expressionAlias = expr as? ExpressionAlias
                +(expressionAlias?.aliasOnlyExpression() ?: expr)
            }
        }
        + OrderByQuery(fieldsToOrderBy)
        +") as T "
        // Sorting happens outside the subquery, against the positional aliases, because the
        // aggregates exist only as COLn there.
        if (aggregationsToOrderBy.isNotEmpty()) {
            append(" ORDER BY ")
            aggregationsToOrderBy.appendTo {
                // With two group-by expressions and the target as the second aggregated field
                // (index 1), idx is 2 + 1 = 3, giving T."COL3".
                val columnAggregationIdx = aggregatedFields.indexOfFirst { t -> t.name == it.targetAggregation }
                val idx = groupBy.size + columnAggregationIdx
                +"T.".plus("COL${idx}".quoteIdentifier()).plus(" ").plus(it.sortKind.name)
                when (it.specialValuesLocation) {
                    SpecialValuesLocation.FIRST -> +" NULLS FIRST "
                    SpecialValuesLocation.LAST -> +" NULLS LAST "
                }
            }
        }
    }

}
