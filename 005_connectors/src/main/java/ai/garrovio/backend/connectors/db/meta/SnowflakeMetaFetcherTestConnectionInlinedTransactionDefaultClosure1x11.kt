/*
 * Supplies the debug text logged when a transaction closes only its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x11(val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
