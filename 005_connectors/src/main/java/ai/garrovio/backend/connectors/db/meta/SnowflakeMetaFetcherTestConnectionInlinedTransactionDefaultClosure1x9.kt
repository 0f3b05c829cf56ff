/*
 * Returns, when invoked, a message that the named SQL transaction failed and will retry, ending
 * with the SQLException's message.
 */
package ai.garrovio.backend.connectors.db.meta

import java.sql.SQLException

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x9(private val name: String, private val exception: SQLException) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, retry: ${exception.message}"
    }
}
