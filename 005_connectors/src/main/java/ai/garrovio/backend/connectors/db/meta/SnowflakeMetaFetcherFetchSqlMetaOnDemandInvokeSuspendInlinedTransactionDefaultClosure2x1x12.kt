/*
 * Builds, when invoked, the debug text logged before a named transaction's statements and
 * connection are closed.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x12(
    private val name: String,
) : () -> Any {
    override fun invoke(): Any =
        "SQLTransaction($name): close statements and connection"
}
