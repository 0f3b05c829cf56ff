/*
 * Returns, when invoked, a message naming the transaction and saying it aborts on an unhandled
 * exception's message.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x14(private val name: String, private val exception: Exception) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, can't handle exception, abort: ${exception.message}"
    }
}
