/*
 * Builds the log message for closing a named transaction's statements and connection, only when
 * invoked.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x10(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}
