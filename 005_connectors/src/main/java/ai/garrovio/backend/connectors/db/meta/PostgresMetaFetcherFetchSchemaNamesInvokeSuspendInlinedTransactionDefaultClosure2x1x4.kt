/*
 * Returns, on each call, a message saying the named transaction is closing its statements and
 * connection.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x4(private val name: String) :
    () -> Any
{
    override fun invoke(): Any =
        "SQLTransaction($name): close statements and connection"
}
