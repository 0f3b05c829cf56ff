package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.filterNonAutoIncColumns
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertSelectStatement
import ai.garrovio.backend.db.common.sqlBuilder.statements.StatementType
import ai.garrovio.backend.db.common.sqlBuilder.statements.statementTypes
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.sentry.NoOpSpan
import io.sentry.Sentry
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Savepoint
import java.sql.Statement

/** A JDBC [connection] of [db], used by one transaction at a time. */
class JdbcConnection(val db: Database, val connection: Connection) {
    val isClosed: Boolean get() = connection.isClosed

    fun commit() = connection.commit()

    fun rollback() = connection.rollback()

    fun rollback(savepoint: Savepoint) = connection.rollback(savepoint)

    fun setSavepoint(name: String): Savepoint = connection.setSavepoint(name)

    fun releaseSavepoint(savepoint: Savepoint) = connection.releaseSavepoint(savepoint)

    fun close() = connection.close()

    fun createStatement(): Statement = connection.createStatement()

    fun prepareStatement(sql: String, returnGeneratedKeys: Boolean): PreparedStatement =
        if (returnGeneratedKeys) connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) else connection.prepareStatement(sql)

    /** Runs [sqls] in [transaction] as one JDBC batch, traced as a Sentry span. */
    fun executeInBatch(transaction: Transaction, sqls: List<String>) {
        if (sqls.isEmpty()) return
        val type = statementTypes[sqls.first().trimStart().substringBefore(" ").lowercase()] ?: StatementType.OTHER
        val span = Sentry.getSpan()?.startChild("db.sql.batch", "${sqls.size} statements") ?: NoOpSpan.getInstance()
        try {
            transaction.exec(JdbcConnectionExecuteInBatchPrepStatementClosure3x1(type, this, sqls, span, emptyList()))
        } finally {
            span.finish()
        }
    }

    /** Inserts the rows of [query] into [table], giving the columns that the database does not number itself. */
    fun insert(table: Table, query: Query): Int {
        val sql = InsertSelectStatement(table, table.columns.filterNonAutoIncColumns(db), query).prepareSQL(db, false)
        return prepareStatement(sql, false).use { it.executeUpdate() }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}

/** Thrown out of a transaction whose errors were to be ignored, when it has no result to give. */
class IgnoreSQLException(message: String) : Exception(message)
