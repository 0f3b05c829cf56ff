/*
 * Builds the log message for closing only a named transaction's statements, when invoked.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x11(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
