package ai.garrovio.backend.db.common.sqlBuilder.statements

import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.SqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.exceptions.SQLException
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import java.sql.PreparedStatement

/** The kind of a SQL statement, by its first keyword. */
enum class StatementType { SELECT, INSERT, UPDATE, DELETE, CREATE, ALTER, DROP, TRUNCATE, MERGE, GRANT, OTHER }

/** The statement types by their lower-case first keyword. */
val statementTypes: Map<String, StatementType> = StatementType.entries.associateBy { it.name.lowercase() }

/** One execution of [statement], with its arguments. */
class StatementContext(val statement: Statement<*>, val args: Iterable<SqlArgument>) {
    fun sql(db: Database): String = statement.prepareSQL(db)
}

/** The SQL of the context with its arguments written in place of the placeholders, for logs. */
fun StatementContext.expandArgs(db: Database): String {
    val sql = sql(db)
    val iterator = args.iterator()
    if (!iterator.hasNext()) return sql
    return buildString {
        var quoted = false
        sql.forEach { char ->
            if (char == '\'') quoted = !quoted
            if (char == '?' && !quoted && iterator.hasNext()) {
                val (type, value) = iterator.next()
                append(type.valueToString(value, db))
            } else {
                append(char)
            }
        }
    }
}

/**
 * A SQL statement over [targets] that runs through JDBC in a [Transaction] and gives a [T].
 * [appendSQL] writes it with placeholders; [arguments] gives the values of each execution (several: a batch).
 */
abstract class Statement<T : ExecResult>(val type: StatementType, val targets: List<Table>) {
    abstract fun PreparedStatement.executeInternal(t: Transaction): T?

    abstract fun appendSQL(queryBuilder: QueryBuilder)

    abstract fun arguments(db: Database): Iterable<Iterable<SqlArgument>>

    fun prepareSQL(db: Database, prepared: Boolean = true): String = QueryBuilder(db, prepared).also { appendSQL(it) }.toString()

    open fun prepared(t: Transaction, sql: String): PreparedStatement = t.connection.prepareStatement(sql, false)

    /** Whether each execution is added to a batch even when there is only one. */
    open fun isAlwaysBatch(): Boolean = false

    fun fillParameters(stmt: PreparedStatement, db: Database, args: Iterable<SqlArgument>) {
        args.forEachIndexed { index, (columnType, value) ->
            columnType.setParameter(db, stmt, index + 1, columnType.valueToDB(value, db))
        }
    }

    /** Prepares the statement in [t], sets the arguments of each execution and runs it. */
    open fun executeIn(t: Transaction): Pair<T?, List<StatementContext>> {
        val arguments = arguments(t.db).toList()
        val contexts = if (arguments.isNotEmpty()) arguments.map { StatementContext(this, it) } else listOf(StatementContext(this, emptyList()))
        contexts.forEach { context -> t.loggers.forEach { it.beforeExecution(t, context) } }

        val statement = try {
            prepared(t, prepareSQL(t.db))
        } catch (cause: java.sql.SQLException) {
            throw SQLException(cause, contexts, t)
        }
        if (!t.db.supportsMultipleResultSets) t.closeExecutedStatements()
        t.currentStatement = statement

        val result = try {
            if (contexts.size > 1 || isAlwaysBatch()) {
                contexts.forEach { context ->
                    fillParameters(statement, t.db, context.args)
                    statement.addBatch()
                }
            } else {
                fillParameters(statement, t.db, contexts.single().args)
            }
            statement.executeInternal(t)
        } catch (cause: java.sql.SQLException) {
            t.loggers.forEach { it.afterFailedExecution(t, contexts, statement) }
            throw SQLException(cause, contexts, t)
        }

        t.loggers.forEach { it.afterExecution(t, contexts, statement) }
        t.currentStatement = null
        t.executedStatements.add(statement)
        return result to contexts
    }
}
