/*
 * Lambda object yielding the close-statements message for the named SQL transaction.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x5(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
