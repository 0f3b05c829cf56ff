/*
 * Lazy log message for a transaction whose batch update failed, quoting the exception's message.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import java.sql.SQLException

class BatchUpdateFailureInfo(
    private val name: String,
    private val e: SQLException
) : () -> Any {
    override fun invoke(): Any =
        "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
