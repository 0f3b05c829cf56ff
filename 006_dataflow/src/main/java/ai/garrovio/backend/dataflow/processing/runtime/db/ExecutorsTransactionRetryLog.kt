/*
 * Lazily builds the retry log text from the transaction name and the SQL exception's message.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import java.sql.SQLException

class ExecutorsTransactionRetryLog(
    private val name: String,
    private val e: SQLException,
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, retry: ${e.message}"
    }
}
