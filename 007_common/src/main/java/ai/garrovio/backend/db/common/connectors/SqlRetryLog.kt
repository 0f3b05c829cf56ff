/*
 * Message supplier quoting the transaction name and SQLException message, logged as a warning
 * mentioning retry.
 */
package ai.garrovio.backend.db.common.connectors

import java.sql.SQLException

class SqlRetryLog(private val name: String, private val e: SQLException) : () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name) failed, retry: ${e.message}"
    }
}
