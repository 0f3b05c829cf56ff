package ai.garrovio.backend.db.common.sqlBuilder.statements

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.SqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.appendTo
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.IntResult
import java.sql.PreparedStatement

/**
 * Inserts rows into [table], all with one prepared statement: [addBatch] starts a row, [set] gives its values.
 * A column may have its placeholder wrapped in SQL ([setColumnSql]), e.g. to convert text on the way in.
 */
open class BatchInsertStatement(
    val db: Database,
    val table: Table,
    val ignore: Boolean = false,
    val shouldReturnGeneratedValues: Boolean = true,
) : Statement<ExecResult>(StatementType.INSERT, listOf(table)) {
    private val rows = mutableListOf<MutableMap<Column, Any?>>()
    private val columnSql = mutableMapOf<Column, Pair<IColumnType, (Expression) -> Expression>>()

    /** The values of each row, in the order of the columns of the first row. */
    val arguments: List<List<Pair<Column, Any?>>>?
        get() = rows.takeIf { it.isNotEmpty() }?.let { all ->
            val columns = all.first().keys.toList()
            all.map { row -> columns.map { it to row[it] } }
        }

    fun addBatch() {
        rows.add(mutableMapOf())
    }

    operator fun set(column: Column, value: Any?) {
        check(rows.isNotEmpty()) { "No row is started: call addBatch() first" }
        rows.last()[column] = value
    }

    /** Passes the values of [column] as [type], through the SQL that [transform] builds around the placeholder. */
    fun setColumnSql(column: Column, type: IColumnType, transform: (Expression) -> Expression) {
        columnSql[column] = type to transform
    }

    private fun QueryBuilder.appendValue(column: Column, value: Any?) {
        val sql = columnSql[column]
        if (sql == null) {
            registerArgument(column, value)
        } else {
            val (type, transform) = sql
            append(transform(Placeholder(type, value)))
        }
    }

    override fun appendSQL(queryBuilder: QueryBuilder) {
        val row = requireNotNull(arguments) { "No row to insert" }.first()
        val values = QueryBuilder(queryBuilder.db, queryBuilder.prepared).apply {
            row.appendTo(this, prefix = "VALUES (", postfix = ")") { (column, value) -> appendValue(column, value) }
        }.toString()
        queryBuilder.append(
            db.dialect.functionProvider.insert(db, ignore, table, row.map { it.first }, values, null, false)
        )
    }

    override fun arguments(db: Database): Iterable<Iterable<SqlArgument>> = arguments.orEmpty().map { row ->
        QueryBuilder(db).apply { row.forEach { (column, value) -> appendValue(column, value) } }.args
    }

    /** Every row goes into the batch, even a single one. */
    override fun isAlwaysBatch(): Boolean = true

    override fun PreparedStatement.executeInternal(t: Transaction): ExecResult =
        IntResult(executeBatch().sumOf { if (it >= 0) it else 0 })

    /** The placeholder of a value inside the SQL of [setColumnSql]. */
    private class Placeholder(val type: IColumnType, val value: Any?) : Expression() {
        override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder.registerArgument(type, value)
    }
}

/**
 * `INSERT INTO table (columns) <selectQuery>`. With [sourceKey] and [targetKey], only the rows whose key is not
 * yet in the table are inserted. Destination inserts ([isDestinationInsert]) name the columns by their logical names.
 */
class InsertSelectStatement(
    val table: Table,
    val columns: List<Column>,
    val selectQuery: Query,
    val sourceKey: Expression? = null,
    val targetKey: Expression? = null,
    val isDestinationInsert: Boolean = false,
) : Statement<IntResult>(StatementType.INSERT, listOf(table)) {
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        append(db.dialect.functionProvider.insert(db, false, table, columns, "", targetKey, isDestinationInsert))
        if (sourceKey != null && targetKey != null) {
            append("SELECT * FROM (")
            selectQuery.appendSQL(this)
            append(") AS source WHERE NOT EXISTS (SELECT 1 FROM ")
            table.describe(this)
            append(" WHERE ", targetKey, " = ", sourceKey, ")")
        } else {
            selectQuery.appendSQL(this)
        }
    }

    override fun arguments(db: Database): Iterable<Iterable<SqlArgument>> = listOf(QueryBuilder(db).also { appendSQL(it) }.args)

    override fun PreparedStatement.executeInternal(t: Transaction): IntResult = IntResult(executeUpdate())
}
