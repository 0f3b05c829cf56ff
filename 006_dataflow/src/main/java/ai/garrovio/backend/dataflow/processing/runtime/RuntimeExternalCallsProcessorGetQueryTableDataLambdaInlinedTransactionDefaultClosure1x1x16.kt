/*
 * Builds, only when invoked, the message that the named SQL transaction is closing its statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime

class RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x16(private val name: String) : () -> Any {

    override fun invoke() = "SQLTransaction($name): close statements"
}
