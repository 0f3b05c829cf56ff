/*
 * Supplies, when invoked, a message that the named transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x7(
    private val name: String
) : () -> Any {
    override fun invoke(): Any =
        "SQLTransaction($name): close statements"
}
