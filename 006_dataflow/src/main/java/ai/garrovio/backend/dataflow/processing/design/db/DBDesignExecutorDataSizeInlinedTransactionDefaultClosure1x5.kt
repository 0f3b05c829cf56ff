/*
 * Builds, on each call, a message that a named transaction's statements are being closed.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x5(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
