/*
 * Lazily builds the debug text that names a transaction whose statements are being closed.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x16(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
