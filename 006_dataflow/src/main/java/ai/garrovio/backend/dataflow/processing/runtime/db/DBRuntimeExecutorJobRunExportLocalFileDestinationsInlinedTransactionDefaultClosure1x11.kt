/*
 * Builds the debug log message used when a transaction closes only its statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x11(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
