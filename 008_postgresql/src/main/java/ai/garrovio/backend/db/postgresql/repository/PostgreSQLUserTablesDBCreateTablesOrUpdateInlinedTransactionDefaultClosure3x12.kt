/*
 * Supplies the debug message announcing that the named transaction's statements and connection are
 * being closed.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure3x12(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return  "SQLTransaction($name): close statements and connection"
    }
}
