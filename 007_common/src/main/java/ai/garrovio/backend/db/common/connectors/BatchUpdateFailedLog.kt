/*
 * Message supplier quoting the transaction name and SQLException message, used when the cause is a
 * batch update.
 */
package ai.garrovio.backend.db.common.connectors

import java.sql.SQLException

class BatchUpdateFailedLog(private val name: String, private val e: SQLException) : () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
    }
}
