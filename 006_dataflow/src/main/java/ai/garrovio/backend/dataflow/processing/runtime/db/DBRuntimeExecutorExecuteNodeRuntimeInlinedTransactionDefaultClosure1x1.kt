/*
 * Builds the message for a transaction that cannot run because its database is closed.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke() = "Executable database was closed. Can't execute SQLTransaction($name)"
}
