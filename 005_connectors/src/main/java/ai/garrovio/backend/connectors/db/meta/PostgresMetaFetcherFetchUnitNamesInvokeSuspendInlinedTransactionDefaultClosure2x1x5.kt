/*
 * Supplies a log message, built only when invoked, naming the transaction whose statements are
 * being closed.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x5(
    private val name: String,
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
