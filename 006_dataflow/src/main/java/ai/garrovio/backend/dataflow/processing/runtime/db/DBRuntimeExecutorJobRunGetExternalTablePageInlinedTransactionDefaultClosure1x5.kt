/*
 * Supplies, on demand, the message that the named SQL transaction is closing its statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x5(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
