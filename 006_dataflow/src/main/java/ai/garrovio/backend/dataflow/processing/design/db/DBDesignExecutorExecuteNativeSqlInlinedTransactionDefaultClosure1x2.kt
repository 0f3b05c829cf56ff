/*
 * Builds the debug text for the start of a transaction, with its name and repetition count.
 */
package ai.garrovio.backend.dataflow.processing.design.db

internal class DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) :
    () -> Any {
    override fun invoke(): String = "SQLTransaction($name) start, repetitions: $repetitions"
}
