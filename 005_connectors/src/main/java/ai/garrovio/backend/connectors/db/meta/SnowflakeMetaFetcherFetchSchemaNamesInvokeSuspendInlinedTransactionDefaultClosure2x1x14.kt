/*
 * Supplies, only when invoked, a message that the named transaction failed and aborted.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x14(
    private val name: String,
    private val e: Exception
) : () -> Any {
    /**
     * A null exception message is rendered as the text "null".
     */
    override fun invoke(): Any =
        "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
