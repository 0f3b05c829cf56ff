/*
 * Function object that returns the columnsSizeError of the AppDBStatement it is given.
 */
package ai.garrovio.backend.dataflow.processing.design.db

internal object DBDesignExecutorOpenMultipleStatementsTransactionDesignQueriesClosure2x1 : (AppDBStatement) -> Any? {
    override fun invoke(receiver: AppDBStatement): Any? = receiver.columnsSizeError
}
