/*
 * Returns the log text, naming the transaction, for closing its statements.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x13(
    val name: String,
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
