/*
 * Supplies the start message of an SQL transaction, with its name and repetition count.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : Function0<Any> {
    override fun invoke(): Any = "SQLTransaction($name) start, repetitions: $repetitions"
}
