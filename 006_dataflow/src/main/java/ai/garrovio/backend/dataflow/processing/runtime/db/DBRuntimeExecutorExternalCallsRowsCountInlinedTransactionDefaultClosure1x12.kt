/*
 * Builds, on demand, a log message naming the transaction whose statements and connection are
 * closing.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorExternalCallsRowsCountInlinedTransactionDefaultClosure1x12(private val name: String) : () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name): close statements and connection"
    }
}
