/*
 * Builds the message naming a transaction whose statements and connection are being closed.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x4(private val name: String) : () -> Any {
    override fun invoke() = "SQLTransaction($name): close statements and connection"
}
