/*
 * Lazily builds the log message for a named transaction whose SQL statement failed, adding the
 * SQLException's own message.
 */
package ai.garrovio.backend.connectors.db.meta

import java.sql.SQLException


class SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x8(private val name: String, private val e: SQLException) : Function0<Any> {
    override fun invoke() = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
