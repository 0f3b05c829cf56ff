/*
 * Returns, on each call, a message saying the named transaction is starting, along with its
 * repetitions count.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x2(private val name: String, private val repetitions: Int) :
    () -> Any
{
    override fun invoke(): Any =
        "SQLTransaction($name) start, repetitions: $repetitions"
}
