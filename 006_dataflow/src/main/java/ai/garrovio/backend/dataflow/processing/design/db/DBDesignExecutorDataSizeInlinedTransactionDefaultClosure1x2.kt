/*
 * Builds, on each call, a message logging a named transaction's start and repetition count.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) start, repetitions: $repetitions"
}
