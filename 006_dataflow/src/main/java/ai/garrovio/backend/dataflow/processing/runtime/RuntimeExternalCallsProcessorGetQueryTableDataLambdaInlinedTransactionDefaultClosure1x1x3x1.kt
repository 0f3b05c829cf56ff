/*
 * Builds, only when invoked, the message that the named SQL transaction has finished.
 */
package ai.garrovio.backend.dataflow.processing.runtime

class RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x3x1(private val name: String) : () -> Any {

    override fun invoke() = "SQLTransaction($name) finished"
}
