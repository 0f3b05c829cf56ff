/*
 * Builds the log message reporting that a named transaction has finished, when invoked.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x3x1(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) finished"
}
