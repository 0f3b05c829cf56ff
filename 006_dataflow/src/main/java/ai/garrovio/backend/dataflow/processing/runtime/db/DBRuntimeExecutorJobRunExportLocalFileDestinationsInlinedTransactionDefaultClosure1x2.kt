/*
 * Supplies, when called, the log message reporting a named SQL transaction's start and its
 * repetition count.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : () -> Any? {
    override fun invoke(): Any? = "SQLTransaction($name) start, repetitions: $repetitions"
}
