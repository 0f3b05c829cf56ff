/*
 * Returns, when invoked, a message saying the named SQL transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x7(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
