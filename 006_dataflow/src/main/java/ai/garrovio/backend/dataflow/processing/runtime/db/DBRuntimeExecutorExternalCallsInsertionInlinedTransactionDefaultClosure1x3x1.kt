/*
 * Builds, on each invocation, the message reporting that the named SQL transaction finished.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x3x1(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) finished"
    }
}
