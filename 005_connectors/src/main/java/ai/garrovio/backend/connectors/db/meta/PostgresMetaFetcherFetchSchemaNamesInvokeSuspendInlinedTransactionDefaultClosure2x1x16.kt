/*
 * Returns, on each call, a message saying the named transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x16(private val name: String) :
    () -> Any
{
    override fun invoke(): Any =
        "SQLTransaction($name): close statements"
}
