/*
 * Builds the debug text for a transaction start, with its name and repetition count, when invoked.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) start, repetitions: $repetitions"
    }
}
