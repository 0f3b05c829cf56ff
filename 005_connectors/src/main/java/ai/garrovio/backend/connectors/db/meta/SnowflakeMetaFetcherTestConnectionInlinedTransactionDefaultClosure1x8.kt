/*
 * Returns, when invoked, a message that the named SQL transaction failed while executing a
 * statement, ending with the SQLException's message.
 */
package ai.garrovio.backend.connectors.db.meta

import java.sql.SQLException

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x8(private val name: String, private val exception: SQLException) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, can't execute SQL statement failed: ${exception.message}"
    }
}
