/*
 * Builds, on each invocation, the debug message for closing a named transaction's statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x13(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
