/*
 * Supplies the warning text logged when a transaction is attempted on a closed database.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x1(val name: String) : () -> Any {
    override fun invoke(): Any {
        return "Executable database was closed. Can't execute SQLTransaction($name)"
    }
}
