/*
 * Builds, on call, the error text for a named transaction attempted after the database was closed.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x1(
    val name: String,
) : () -> Any {
    override fun invoke(): Any = "Executable database was closed. Can't execute SQLTransaction($name)"
}
