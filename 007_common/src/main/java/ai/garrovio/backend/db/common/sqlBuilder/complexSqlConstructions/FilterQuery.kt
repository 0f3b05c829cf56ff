/*
 * Renders a filtering SELECT over one source table and returns each selected column under a
 * positional COL0, COL1… alias. When row numbers are requested, the source is wrapped in a
 * subquery that adds a row number and the selected expressions, and internalWhereBuilder is
 * applied inside that subquery. Aggregate subqueries may be added next to the source. The main
 * filter either becomes the outer WHERE or, when preserveFilteredRows is set, is left out so that
 * every row stays in the result.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.NotOp
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.backend.db.common.sqlBuilder.append
import ai.garrovio.expressions.language.common.AppDatabaseKeywords

class FilterQuery(
    val selectColumns: List<Pair<Expression, Column>>,
    val sourceTable: Table,
    private val whereBuilder: Op?,
    private val preserveFilteredRows: Boolean,
    private val isDraft: Boolean = false,
    private val addRowNum: Boolean = true,
    private val aggregations: Map<String, Expression> = mapOf(),
    private val targetAggregations: Map<String, Expression> = mapOf(),
    private val targetTable: Table? = null,
    private val internalWhereBuilder: Op? = null,
    insertColumns: List<Column>
) : Query(insertColumns, whereBuilder) {

    override fun appendSQL(queryBuilder: QueryBuilder) {
        // Negation of the main filter, which addDefaultMetaValues receives in draft mode; it is
        // null when there is no filter.
        val notOpQueryBuilder = whereBuilder?.let { NotOp(it) }
        queryBuilder {
            appendWithStatements(this)
            +"SELECT "
            if (isDraft) {
                addDefaultMetaValues(notOpQueryBuilder)
            }
            // Aliases depend only on list position: two columns give "<first> AS COL0, <second> AS
            // COL1", with each alias quoted by quoteIdentifier.
            val selectColumnsList = selectColumns.mapIndexed { idx, it ->
                "${db.identity(it.second)} AS ${quoteIdentifier("COL$idx")}"
            }
            append(selectColumnsList.joinToString(", "))
            +" FROM "
            if (addRowNum) {
                +"(SELECT ${AppDatabaseKeywords.getRowNumberQuery(db.identity(sourceTable),isDraft)}"
                selectColumns.forEach { (expr, column) ->
                    append(", ", expr, " as ${db.identity(column)}")
                }
                +" FROM "
                sourceTable.describe(queryBuilder)

                // filters rows inside the subquery, before row numbers are assigned
                internalWhereBuilder?.let { builder ->
                    +" WHERE "
                    +builder
                }

                +") "
                // The AS keyword is written only when no AGGREGATIONS subquery follows, but the
                // source table's identity is appended as the subquery alias in both cases.
                if (aggregations.isEmpty()) {
                    +" as "
                }
                +db.identity(sourceTable)
            } else {
                sourceTable.describe(queryBuilder)
            }
            // Each aggregation subquery is added as another comma-separated FROM item next to the
            // source.
            if (aggregations.isNotEmpty()) {
                +", ("
                +SelectAggregateExpressions(sourceTable, aggregations)
                +") AGGREGATIONS"
            }
            // Target aggregations are skipped unless the map is non-empty and targetTable is set.
            if (targetAggregations.isNotEmpty() && targetTable != null) {
                +", ("
                +SelectAggregateExpressions(targetTable, targetAggregations)
                +") TARGET_AGGREGATIONS"
            }
            if (whereBuilder != null) {
                // With preserveFilteredRows the outer WHERE is omitted, so rows that fail the
                // filter stay in the result.
                if (!preserveFilteredRows) {
                    +" WHERE "
                    +whereBuilder!!
                }
            }
        }
    }
}
