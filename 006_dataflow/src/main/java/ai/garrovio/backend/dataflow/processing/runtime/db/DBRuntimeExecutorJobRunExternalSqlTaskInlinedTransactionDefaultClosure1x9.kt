/*
 * Lambda object yielding a retry message for the named SQL transaction, including the
 * SQLException's message.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import java.sql.SQLException

class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x9(private val name: String, private val e: SQLException) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, retry: ${e.message}"
}
