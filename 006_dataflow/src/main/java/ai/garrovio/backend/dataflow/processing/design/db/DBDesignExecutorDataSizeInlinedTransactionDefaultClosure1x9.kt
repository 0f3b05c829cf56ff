/*
 * Builds, on each call, a message reporting a transaction's SQL failure, a retry and the exception
 * text.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import java.sql.SQLException

class DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x9(private val name: String, private val e: SQLException) : () -> Any {
    override fun invoke(): Any =
        "SQLTransaction($name) failed, retry: ${e.message}"
}
