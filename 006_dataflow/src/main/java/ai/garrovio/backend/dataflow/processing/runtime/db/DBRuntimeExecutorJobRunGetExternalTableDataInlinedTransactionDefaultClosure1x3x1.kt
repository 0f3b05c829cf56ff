/*
 * Lazily builds the log text reporting that the named transaction has finished.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x3x1(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) finished"
}
