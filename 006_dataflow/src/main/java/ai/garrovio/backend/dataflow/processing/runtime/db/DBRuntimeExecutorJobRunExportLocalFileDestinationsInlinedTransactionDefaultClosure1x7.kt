/*
 * Supplies, when called, the log message reporting that a named SQL transaction closes its
 * statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x7(private val name: String) : () -> Any? {
    override fun invoke(): Any? = "SQLTransaction($name): close statements"
}
