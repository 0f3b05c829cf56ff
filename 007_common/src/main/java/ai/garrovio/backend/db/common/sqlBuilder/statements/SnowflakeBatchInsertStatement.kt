/*
 * Builds and runs one Snowflake INSERT ... SELECT ... FROM VALUES statement for a whole batch of
 * rows, so the batch reaches the database in a single round trip. appendSQL writes the target
 * columns, a SELECT over the VALUES columns and one VALUES tuple per row. JSON values are bound as
 * varchar and parsed in the SELECT. An unset auto-increment column is filled from its
 * next-sequence expression. executeIn prepares that SQL once, runs it and reports to the
 * transaction's loggers.
 */
package ai.garrovio.backend.db.common.sqlBuilder.statements

import ai.garrovio.backend.db.common.sqlBuilder.JsonColumnType
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.VarCharColumnType
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.getAutoIncColumnType
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import java.sql.SQLException

class SnowflakeBatchInsertStatement(
    db: Database,
    table: Table,
    ignore: Boolean = false,
    shouldReturnGeneratedValues: Boolean = true
) : BatchInsertStatement(
    db,
    table,
    ignore,
    shouldReturnGeneratedValues
) {
    override fun appendSQL(queryBuilder: QueryBuilder) {
        val arguments = requireNotNull(arguments) { "Arguments can't be null" }

        queryBuilder {
            val autoIncColumn = table.autoIncColumn
            // The column list comes from the first row only, and every row's values are placed by
            // position under it.
            val tableColumns = arguments.first().map { (column) -> column }
            // the next sequence value is only added when the auto-increment column isn't set explicitly
            val nextVal = if (autoIncColumn != null) {
                getAutoIncColumnType(autoIncColumn)?.nextValExpression(db)?.takeIf {
                    autoIncColumn !in tableColumns
                }
            } else {
                null
            }

            val (columns, postfix) = when {
                // Example: columns (a, b) with auto-increment id left unset give target columns
                // (a, b, id), and each tuple ends with ", <nextval>)".
                nextVal != null && tableColumns.isNotEmpty() -> (tableColumns + autoIncColumn!!) to ", ${nextVal.toString(db)})"

                // With no explicit columns the row text is empty, so each tuple is just
                // "(<nextval>)".
                nextVal != null -> listOf(autoIncColumn!!) to "${nextVal.toString(db)})"

                else -> tableColumns to ")"
            }

            val columnsExpr =
                if (columns.isNotEmpty()) columns.joinToString(prefix = "(", postfix = ")") { queryBuilder.db.identity(it) } else ""

            if (arguments.isNotEmpty()) {
                +"INSERT INTO ${table.pathWithCaseUnchanged(db)} $columnsExpr "
                +" SELECT "
                // Snowflake names the VALUES columns column1, column2 and so on, so the SELECT
                // refers to them by position; JSON columns are parsed here because their values
                // were bound as text.
                arguments.first().forEachIndexed { index, (column) ->
                    if (index > 0) {
                        +", "
                    }
                    +if (column.columnType is JsonColumnType) {
                        "TRY_PARSE_JSON(column${index + 1})"
                    } else {
                        "column${index + 1}"
                    }
                }
                // The sequence value is the extra last tuple entry, column N+1.
                nextVal?.let { +", column${arguments.first().size + 1}" }
                +" FROM "
                val updateSets = arguments.joinToString { argument ->
                    val line = QueryBuilder(db, false).apply {
                        argument.appendTo { (column, value) ->
                            if (column.columnType is JsonColumnType) {
                                // JSON values are bound as nullable varchar, so TRY_PARSE_JSON in
                                // the SELECT turns them into JSON.
                                registerArgument(VarCharColumnType.nullable, value)
                            } else {
                                appendArgument(column, value)
                            }
                        }
                    }
                    "($line$postfix"
                }

                +"VALUES $updateSets"
            }
        }
    }

    /** Executes all rows as a single INSERT ... SELECT ... FROM VALUES statement */
    override fun executeIn(t: Transaction): Pair<ExecResult, List<StatementContext>> {
        // A single context with no arguments stands for the whole batch in logging and in wrapped
        // errors.
        val contexts = listOf(StatementContext(this, emptyList()))

        t.loggers.forEach { it.beforeExecution(t, StatementContext(this, emptyList())) }

        val statement = try {
            prepared(t, prepareSQL(t.db))
        } catch (cause: SQLException) {
            throw ai.garrovio.backend.db.common.sqlBuilder.exceptions.SQLException(cause, contexts, t)
        }
        fillParameters(statement, t.db, emptyList())

        if (isAlwaysBatch()) statement.addBatch()

        // Earlier statements are closed first when the database can't keep several result sets
        // open.
        if (!t.db.supportsMultipleResultSets) t.closeExecutedStatements()
        t.currentStatement = statement

        val result = try {
            statement.executeInternal(t)
        } catch (cause: SQLException) {
            // Loggers hear of the failure before the driver error is rethrown wrapped with the
            // contexts and transaction.
            t.loggers.forEach { it.afterFailedExecution(t, contexts, statement) }
            throw ai.garrovio.backend.db.common.sqlBuilder.exceptions.SQLException(cause, contexts, t)
        }

        t.loggers.forEach { logger -> logger.afterExecution(t, contexts, statement) }
        t.currentStatement = null
        // Recording the statement lets the transaction close it later along with the others.
        t.executedStatements.add(statement)

        return result to contexts
    }
}
