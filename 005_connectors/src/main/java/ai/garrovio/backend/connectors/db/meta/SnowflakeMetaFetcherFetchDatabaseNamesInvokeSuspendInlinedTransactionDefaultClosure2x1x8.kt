/*
 * Supplies, on demand, a failure message with the transaction name and the exception's message,
 * which prints as null when absent.
 */
package ai.garrovio.backend.connectors.db.meta

import java.sql.SQLException

class SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x8(private val name: String, private val e: SQLException) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
