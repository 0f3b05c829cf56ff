/*
 * Wraps one JDBC connection as a SQL transaction: a top-level transaction that commits, rolls back
 * and closes the connection itself, or, when there is an outer transaction and the database
 * enables nested transactions, a savepoint on the shared connection. Raw SQL strings are wrapped
 * in an anonymous Statement and sent down the same exec path as built statements. That path times
 * each run, records the statement text and per-SQL counts in debug mode, and warns about slow
 * queries. Registered SqlLoggers are called around commit and rollback. The open statements kept
 * in currentStatement and executedStatements are closed before the connection is closed or the
 * savepoint is released.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.DatabaseDialect
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.SqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.statements.Statement
import ai.garrovio.backend.db.common.sqlBuilder.statements.StatementType
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.UnitResult
import ai.garrovio.backend.db.common.sqlBuilder.statements.statementTypes
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Savepoint
import java.util.UUID
import kotlin.LazyThreadSafetyMode
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class Transaction(
    val name: String,
    val db: Database,
    val transactionIsolation: Int,
    val outerTransaction: Transaction?,
    val connection: JdbcConnection
) {
    val dialect: DatabaseDialect = db.dialect
    internal val loggers = ArrayList<SqlLogger>()

    var debug = false
        private set

    val id = UUID.randomUUID().toString()

    fun registerLogger(logger: SqlLogger): Boolean = loggers.add(logger)

    fun unregisterLogger(logger: SqlLogger): Boolean = loggers.remove(logger)

    var currentStatement: PreparedStatement? = null
        internal set

    internal val executedStatements = mutableListOf<PreparedStatement>()

    /**
     * Gets text only while debug is true, one entry per execution, in the format made by
     * describeStatement.
     */
    val statements = StringBuilder()

    /**
     * Maps SQL text to (execution count, total milliseconds). It is filled only in debug mode.
     */
    val statementStats = hashMapOf<String, Pair<Int, Long>>()

    /**
     * When false, this transaction owns the connection's commit, rollback and close. When true, it
     * only works on its own savepoint.
     */
    private val useSavePoints = outerTransaction != null && db.useNestedTransactions

    // The level counts the transactions enclosing the outer transaction.
    private fun getSavepointName(): String {
        var nestedLevel = 0
        var currenTransaction = outerTransaction
        // A transaction whose outer transaction has no outer one gets Savepoint_0. One level
        // deeper gets Savepoint_1.
        while (currenTransaction?.outerTransaction != null) {
            nestedLevel++
            currenTransaction = currenTransaction.outerTransaction
        }
        return "Savepoint_$nestedLevel"
    }

    /**
     * Made during construction, so the savepoint marks the connection state as it was when this
     * nested transaction began. It stays null for a top-level transaction.
     */
    private var savepoint: Savepoint? = if (useSavePoints) connection.setSavepoint(getSavepointName()) else null

    fun commit() {
        logger.debug { "SQLTransaction($name) commit start" }
        loggers.forEach { it.beforeCommit(this) }
        // A nested commit leaves the connection alone. Its changes stay pending until the
        // outermost transaction commits.
        if (!useSavePoints) {
            connection.commit()
        }
        loggers.forEach { it.afterCommit() }
        logger.debug { "SQLTransaction($name) commit finished" }
    }

    fun rollback() {
        // Rollback calls the same beforeCommit and afterCommit hooks as commit.
        loggers.forEach { it.beforeCommit(this) }
        // If the connection is already closed, nothing is rolled back, but the loggers are still
        // called.
        if (!connection.isClosed) {
            if (useSavePoints && savepoint != null) {
                connection.rollback(savepoint!!)
                // A fresh savepoint keeps the nested transaction usable after the rollback
                savepoint = connection.setSavepoint(getSavepointName())
            } else {
                connection.rollback()
            }
        }
        loggers.forEach { it.afterCommit() }
    }

    fun close() {
        // Clearing the savepoint after it is released makes a second close of a nested transaction
        // do nothing.
        if (!useSavePoints) {
            connection.close()
        } else {
            savepoint?.let {
                connection.releaseSavepoint(it)
                savepoint = null
            }
        }
    }

    /**
     * needTransform is false, so a non-SELECT statement returns null and a SELECT returns
     * UnitResult.
     */
    fun exec(stmt: String) = exec(stmt, false) { UnitResult }

    /** Inserts [rows] (read from another table of the same columns) into this table. */
    fun Table.insertRows(rows: List<ResultRow>) = dialect.functionProvider.importValues(this, rows, this@Transaction)

    fun exec(
        stmt: String,
        needTransform: Boolean = true,
        args: Iterable<SqlArgument> = emptyList(),
        transform: (ResultSet) -> ExecResult
    ): ExecResult? {
        // Only an exactly empty string returns early. A string of spaces still goes on to execute.
        if (stmt.isEmpty()) {
            return null
        }

        val statementTypesByName = statementTypes
        // Takes the first word, ended only by a space: "  SELECT * FROM t" gives "select". A word
        // not found in statementTypes falls back to OTHER.
        val keyword = stmt.trimStart().substringBefore(" ").lowercase()
        val type = statementTypesByName[keyword] ?: StatementType.OTHER

        val statement = object : Statement<ExecResult>(type, emptyList()) {
            override fun PreparedStatement.executeInternal(t: Transaction): ExecResult? {
                val resultSet = if (type == StatementType.SELECT) {
                    executeQuery()
                } else {
                    executeUpdate()
                    // Non-select statements only yield a result set when a transform is requested
                    if (needTransform) this.resultSet else return null
                }
                // use closes the result set after transform runs. A null result set gives null.
                return resultSet?.use { transform(it) }
            }

            override fun appendSQL(queryBuilder: QueryBuilder) {
                queryBuilder.append(stmt)
            }

            // Gives a single argument set, so the statement runs once.
            override fun arguments(db: Database): Iterable<Iterable<SqlArgument>> = listOf(args)
        }
        return exec(statement)
    }

    fun exec(stmt: Statement<*>): ExecResult? = exec(stmt, null)

    fun execInBatch(stmts: List<String>) {
        connection.executeInBatch(this, stmts)
    }

    fun exec(stmt: Statement<*>, body: ((Statement<*>, ExecResult) -> ExecResult)?): ExecResult? {
        val start = System.currentTimeMillis()
        // The first part of the pair is the result. The SQL text of the second part is what debug
        // mode records.
        val answer = stmt.executeIn(this)
        val delta = System.currentTimeMillis() - start

        if (debug) {
            val lazySQL by lazy(LazyThreadSafetyMode.NONE) { answer.second.map { it.sql(db) }.distinct().joinToString() }
            val statement = describeStatement(delta, lazySQL)
            statements.append(statement)
            // A SQL that first takes 12 ms is stored as (1, 12). A second run of 8 ms makes it (2,
            // 20).
            statementStats.getOrPut(lazySQL) { 0 to 0L }.let { statementStats[lazySQL] = it.first + 1 to it.second + delta }
            logger.info { statement }
        }

        val sqlDuration = delta.toDuration(DurationUnit.MILLISECONDS)
        // Only runs longer than 30 seconds warn, for example 31000 ms. The prepared SQL is logged
        // with the warning.
        if (sqlDuration > 30.seconds) {
            logger.warn { "SQL executed for $sqlDuration" }
            logger.warn { stmt.prepareSQL(db) }
        }
        return answer.first.let {
            // body runs only on a non-null result. With no body, the result is returned as it is.
            if (body == null) it else if (it != null) body(stmt, it) else null
        }
    }

    /**
     * Gives, for example, "[12ms] SELECT ..." with the SQL cut to 1024 characters, followed by a
     * blank line.
     */
    private fun describeStatement(delta: Long, stmt: String) = "[${delta}ms] ${stmt.take(1024)}\n\n"

    @Throws(SQLException::class)
    internal fun closeExecutedStatements() {
        // An SQLException here escapes to the caller. closeStatements catches it and logs it.
        executedStatements.forEach {
            if (!it.isClosed) {
                it.close()
            }
        }
        executedStatements.clear()
    }

    fun closeStatementsAndConnection() {
        logger.debug { "Close SQL Transaction statements and connection" }

        // closeStatements catches its own exceptions, so close() is still attempted after a
        // failure there.
        closeStatements()

        try {
            close()
        } catch (e: Exception) {
            logger.warn(e) { "Transaction close failed: ${e.message}. Statement: $currentStatement" }
        }
    }

    fun closeStatements() {
        try {
            // currentStatement is cleared whether or not it was already closed.
            currentStatement?.let {
                if (!it.isClosed) {
                    it.close()
                }
                currentStatement = null
            }

            closeExecutedStatements()
        } catch (e: Exception) {
            logger.warn(e) { "Statements close failed" }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
