/*
 * Supplies, on demand, the message that the named SQL transaction could not run a statement, along
 * with the SQLException's text.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x8(
    private val name: String,
    private val e: java.sql.SQLException
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
