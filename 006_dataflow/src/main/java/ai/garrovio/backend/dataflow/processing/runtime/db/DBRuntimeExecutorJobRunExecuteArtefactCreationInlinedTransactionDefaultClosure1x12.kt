/*
 * Each invoke builds a closing message that names the transaction.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x12(private val name: String) : () -> Any {
    override fun invoke() = "SQLTransaction($name): close statements and connection"
}
