/*
 * Builds the debug text for closing only a transaction's statements, not its connection.
 */
package ai.garrovio.backend.dataflow.processing.design.db

internal class DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x16(private val name: String) : () -> Any {
    override fun invoke(): String = "SQLTransaction($name): close statements"
}
