/*
 * Supplies, on demand, the message text for closing the named transaction's statements and
 * connection.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x6(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}
