/*
 * Each invoke builds a start message naming the transaction and its repetitions count.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke() = "SQLTransaction($name) start, repetitions: $repetitions"
}
