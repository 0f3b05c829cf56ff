/*
 * Returns the log text for closing a named transaction's statements and its connection.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x15(
    val name: String,
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}
