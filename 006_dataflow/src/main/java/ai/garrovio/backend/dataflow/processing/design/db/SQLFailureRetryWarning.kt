/*
 * Lazy warning message for a failed SQL transaction, carrying the exception's message.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import java.sql.SQLException

class SQLFailureRetryWarning(
    private val name: String,
    private val e: SQLException
) : () -> Any {
    override fun invoke(): Any =
        "SQLTransaction($name) failed, retry: ${e.message}"
}
