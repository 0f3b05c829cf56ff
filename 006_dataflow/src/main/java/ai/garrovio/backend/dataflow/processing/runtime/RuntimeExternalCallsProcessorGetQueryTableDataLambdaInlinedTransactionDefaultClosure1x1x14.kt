/*
 * Builds, only when invoked, the abort message for the named SQL transaction, quoting the
 * exception's message, which prints "null" when absent.
 */
package ai.garrovio.backend.dataflow.processing.runtime

class RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1x14(private val name: String, private val exception: Exception) :
    () -> Any {

    override fun invoke() =
        "SQLTransaction($name) failed, can't handle exception, abort: ${exception.message}"
}
