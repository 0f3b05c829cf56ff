/*
 * Turns a flow of row chunks into plain SQL insert statements with the values written inline, one
 * statement per non-empty chunk. The values are built by a non-prepared query builder and handed
 * to the dialect's insert.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.StringColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.appendTo
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.textColumnType
import ai.garrovio.core.graph.introspection.tools.FormattingUtils
import ai.garrovio.dataSources.LoadedRows
import kotlinx.coroutines.flow.Flow

/**
 * One `INSERT ... VALUES` statement per chunk of [rows], with the values written inline: the first column of
 * [table] gets the row's id, the next ones the row's cells, each text cast in SQL to its column's type.
 */
internal suspend fun FunctionProvider.exportRowsFromFlow(
    table: Table,
    rows: Flow<LoadedRows>,
    db: Database,
): List<String> {
    // Position 0 of these columns is filled with the row id, and position i with the row's cell
    // i-1.
    val columns = table.filterOutIdColumns()
    val statements = mutableListOf<String>()
    rows.collect { chunk ->
        if (chunk.data.isEmpty()) return@collect
        // With prepared = false, the builder writes values as literals rather than placeholders,
        // so the resulting string stands on its own.
        val values = QueryBuilder(db, prepared = false).apply {
            chunk.data.appendTo(this, prefix = "VALUES ") { row ->
                columns.withIndex().appendTo(this, prefix = "(", postfix = ")") { (index, column) ->
                    val text = if (index == 0) row.rowId.toString() else row.values.getOrNull(index - 1)
                    when {
                        // A missing cell (a row shorter than the columns) and a value the
                        // formatting utils treat as null both become SQL NULL.
                        text == null || !FormattingUtils.isNotGarrovioNull(text) -> append("NULL")
                        // Text columns take the quoted literal as it is; other types get a cast
                        // from text, so a cell "42" in an integer column becomes a cast of '42'.
                        column.columnType is StringColumnType -> append(stringLiteral(text))
                        else -> cast(ExpressionWithType(stringLiteral(text), textColumnType), column.columnType, this)
                    }
                }
            }
        }.toString()
        statements += insert(db, false, table, columns, values, null, false)
    }
    // An empty flow, or one holding only empty chunks, gives an empty list.
    return statements
}
