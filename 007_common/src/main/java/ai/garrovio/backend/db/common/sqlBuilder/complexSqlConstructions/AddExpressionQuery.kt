/*
 * Builds a SELECT over a source table that outputs an optional system row id column, then the new
 * expressions, then carried-over old column values, giving the new and old values aliases COL0,
 * COL1 and so on in that order. The source can be wrapped in a subquery that adds a row number,
 * and when aggregations are given, a one-row AGGREGATIONS subquery is joined with a comma.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.expressions.language.common.AppDatabaseKeywords

class AddExpressionQuery(
        private val systemRowIdColumn: Column? = null,
        private val oldColumns: List<ColumnValue>,
        private val selectColumns: List<Expression>,
        val sourceTable: Table,
        private val isDraft: Boolean = false,
        private val addRowNum: Boolean = true,
        private val aggregations: Map<String, Expression> = emptyMap(),
        insertColumns: List<Column>
): Query(insertColumns) {
    override fun appendSQL(queryBuilder: QueryBuilder) : Unit = queryBuilder {
        appendWithStatements(this)
        +" SELECT "
        if(isDraft) {
            addDefaultMetaValues()
        }
        if (systemRowIdColumn != null) {
            +systemRowIdColumn
            +" as "
            +"SYSTEM_ROW_ID".quoteIdentifier()
            +", "
        }
        selectColumns.forEachIndexed { i: Int, expression: Expression ->
            +expression
            +" as "
            +"COL$i".quoteIdentifier()
            // Adds a separator unless this is the last expression and no old columns follow; with
            // two expressions and no old columns, only COL0 gets a trailing comma.
            if(i < selectColumns.size - 1 || oldColumns.isNotEmpty()) +", "
        }
        // Old columns continue the numbering: after two expressions, the first old column becomes
        // COL2.
        var newColumnIdx = selectColumns.size

        oldColumns.appendTo { column ->
            +column.value
            +" as "
            +"COL$newColumnIdx".quoteIdentifier()
            newColumnIdx++
        }
        +" FROM "
        if(addRowNum) {
            +"(SELECT ${AppDatabaseKeywords.getRowNumberQuery(db.identity(sourceTable), isDraft)}, * FROM "
            sourceTable.describe(this)
            +") "
            // With aggregations, the identity still follows the closing parenthesis as the
            // subquery alias, just without the AS keyword.
            if(aggregations.isEmpty())+" as "
            +db.identity(sourceTable)
        } else {
            sourceTable.describe(this)
        }
        //add 1 row of aggregated columns
        if(aggregations.isNotEmpty()) {
            +", ("
            +SelectAggregateExpressions(
                sourceTable,
                aggregations
            )
            +") AGGREGATIONS"
        }
    }
}
