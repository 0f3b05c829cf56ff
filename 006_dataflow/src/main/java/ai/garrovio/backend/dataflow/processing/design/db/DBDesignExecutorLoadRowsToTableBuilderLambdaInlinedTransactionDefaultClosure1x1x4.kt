/*
 * Supplies log text saying the named SQL transaction is closing its statements and connection.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x4(private val name: String) : () -> Any {
    override fun invoke() = "SQLTransaction($name): close statements and connection"
}
