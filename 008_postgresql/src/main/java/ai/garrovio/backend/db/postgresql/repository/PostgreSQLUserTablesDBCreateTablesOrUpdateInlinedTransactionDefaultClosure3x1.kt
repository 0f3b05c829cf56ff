/*
 * Supplies the log message saying a closed database prevented the named SQL transaction from
 * running.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure3x1(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return  "Executable database was closed. Can't execute SQLTransaction($name)"
    }
}
