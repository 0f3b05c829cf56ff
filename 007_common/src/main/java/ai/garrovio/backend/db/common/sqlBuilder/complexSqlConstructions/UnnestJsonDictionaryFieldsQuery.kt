/*
 * Wraps a source query as a derived table and selects the given expressions from it, writing any
 * WITH statements first. In draft mode, default meta values and a generated row number are placed
 * ahead of the selected columns. The derived table takes the source table's path as its alias, or
 * a fixed fallback name when there is no table.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOffset

internal class UnnestJsonDictionaryFieldsQuery(
    val selectedColumns: List<Expression>,
    val sourceTable: Table?,
    val sourceQuery: Query,
    private val isDraft: Boolean = false,
    private val offsetRowId: Int = 0,
    insertColumns: List<Column>
) : Query(insertColumns) {

    override fun appendSQL(queryBuilder: QueryBuilder): Unit = queryBuilder {
        appendWithStatements()
        +" SELECT "
        // The draft columns come before the selected ones, which is why rowNumberFunction adds its
        // own trailing comma.
        if (isDraft) {
            addDefaultMetaValues()
            rowNumberFunction(queryBuilder)
        }
        appendTo(selectedColumns) { +it }
        +" FROM ("
        // The source query writes into the same builder, so its SQL ends up nested inside the
        // parentheses.
        sourceQuery.appendSQL(this)
        +") as "
        +(sourceTable?.pathWithCaseUnchanged(db) ?: "unnest_enrichment_query")
    }

    // adds a generated row number unless a SYSTEM_ROW_ID column is already selected
    private fun rowNumberFunction(queryBuilder: QueryBuilder) {
        // Only plain Column instances whose physicalName is exactly SYSTEM_ROW_ID are detected
        // here.
        val hasRowId = selectedColumns.any { it is Column && it.physicalName == "SYSTEM_ROW_ID" }
        if (!hasRowId) {
            // The row numbering takes offsetRowId as its offset, which is 0 by default.
            queryBuilder.append(
                systemRowNumberFunctionWithOffset(
                    offset = offsetRowId
                )
            )
            queryBuilder.append(", ")
        }
    }
}
