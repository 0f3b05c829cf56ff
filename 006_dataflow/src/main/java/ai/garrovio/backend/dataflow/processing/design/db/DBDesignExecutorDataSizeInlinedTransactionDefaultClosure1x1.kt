/*
 * Builds, on each call, a message that a closed database refused the named transaction.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke(): Any = "Executable database was closed. Can't execute SQLTransaction($name)"
}
