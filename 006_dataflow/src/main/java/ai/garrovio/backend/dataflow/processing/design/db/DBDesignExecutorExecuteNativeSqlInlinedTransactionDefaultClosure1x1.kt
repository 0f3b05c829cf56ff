/*
 * Builds the warning text for a database that is already closed, naming the transaction.
 */
package ai.garrovio.backend.dataflow.processing.design.db

internal class DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke(): String =
        "Executable database was closed. Can't execute SQLTransaction($name)"
}
