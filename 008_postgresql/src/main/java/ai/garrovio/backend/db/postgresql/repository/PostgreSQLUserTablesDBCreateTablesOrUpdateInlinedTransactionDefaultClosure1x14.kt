/*
 * Returns the abort text for a named transaction whose exception went unhandled, including that
 * exception's message.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x14(
    val name: String,
    val e: Exception,
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
