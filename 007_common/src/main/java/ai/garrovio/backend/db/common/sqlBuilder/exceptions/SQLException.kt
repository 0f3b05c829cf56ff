package ai.garrovio.backend.db.common.sqlBuilder.exceptions

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.statements.StatementContext
import ai.garrovio.backend.db.common.sqlBuilder.statements.expandArgs

/** A statement failed in the database: the JDBC [cause], and the statements that were run, with their arguments. */
class SQLException(
    override val cause: java.sql.SQLException,
    val contexts: List<StatementContext>,
    transaction: Transaction,
) : java.sql.SQLException(cause.message, cause.sqlState, cause.errorCode, cause) {
    /** The SQL that failed, arguments written in. */
    val statements: List<String> = contexts.map { it.expandArgs(transaction.db) }

    override val message: String
        get() = "${cause.message}\nSQL: ${statements.joinToString("\n")}"
}

/** Thrown when the dialect cannot do what is asked. */
class UnsupportedByDialectException(message: String) : UnsupportedOperationException(message)

/** Fails with [message]: the dialect does not support what is asked. */
fun throwUnsupportedException(message: String): Nothing = throw UnsupportedByDialectException(message)
