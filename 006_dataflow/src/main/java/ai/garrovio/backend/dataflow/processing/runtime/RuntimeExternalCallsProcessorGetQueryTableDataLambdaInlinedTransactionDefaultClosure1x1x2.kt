/*
 * Builds, only when invoked, the start message for the named SQL transaction, including its
 * repetitions count.
 */
package ai.garrovio.backend.dataflow.processing.runtime

class RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x2(private val name: String, private val repetitions: Int) : () -> Any {

    override fun invoke() = "SQLTransaction($name) start, repetitions: $repetitions"
}
