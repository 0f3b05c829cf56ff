/*
 * Renders the WITH prefix and then a SELECT of the given expressions with no FROM, which yields a
 * single row. Insert columns are handed to the base Query.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues

class OneRowValuesQuery(
    private val values: List<Expression>,
    private val isDraft: Boolean = false,
    insertColumns: List<Column>
): Query(insertColumns) {
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        +" SELECT "
        // In draft mode, default meta values and a row number come before the values. For the
        // single row, ROW_NUMBER is 1. The trailing ", " joins onto the first value.
        if (isDraft) {
            addDefaultMetaValues()
            // add row number column
            +"ROW_NUMBER() OVER (ORDER BY 1), "
        }
        appendTo(values) { +it }
    }
}
