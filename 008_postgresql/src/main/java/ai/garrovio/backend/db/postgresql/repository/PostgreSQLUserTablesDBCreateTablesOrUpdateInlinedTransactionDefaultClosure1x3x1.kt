/*
 * Returns the log text marking a named transaction as finished.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x3x1(
    val name: String,
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) finished"
}
