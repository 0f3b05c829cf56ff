/*
 * Builds a CREATE TABLE … AS (SELECT …) statement that copies the selected expressions from the
 * source table into a new sampling table. The WHERE clause is added only when a filter is given.
 * The new table's columns get positional quoted COLn names, not names taken from the expressions.
 * In draft mode, the meta column names come first and the default meta values are selected ahead
 * of the caller's expressions.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues

internal class PriorToRandomSamplingQuery(
    private val samplingTableName: String,
    private val selectColumns: List<Expression>,
    private val sourceTable: Table,
    private val isDraft: Boolean = false,
    private val whereBuilder: Op?,
    insertColumn: List<Column>
    ) : Query(insertColumn) {

    override fun appendSQL(queryBuilder: QueryBuilder) {
        // This offset shifts the select column names in both modes. For example, a size of 3 gives
        // 2: draft mode names COL0 and COL1, and the selected expressions then start at COL2.
        val metaColumns = MetaColumnUtils.getMetaColumnsSize(isDraft) - 1

        queryBuilder {
        +"CREATE TABLE $samplingTableName ("
        if(isDraft) {
            for (index in 0..<metaColumns) {
                +quoteIdentifier("COL${index}")
                +", "
            }
        }
        selectColumns.forEachIndexed { index, _ ->
            if(index > 0) +", "
            +quoteIdentifier("COL${index + metaColumns}")
        }
        +") AS ("
            // The WITH statements go inside the parentheses, before the SELECT.
            appendWithStatements(this)
            +"SELECT "
            if(isDraft)
                addDefaultMetaValues()
            appendTo(selectColumns) {+it}
            +" FROM "
            sourceTable.describe(queryBuilder)
            if (whereBuilder != null) {
                +" WHERE "
                +whereBuilder
            }
            +");"
        }
    }
}
