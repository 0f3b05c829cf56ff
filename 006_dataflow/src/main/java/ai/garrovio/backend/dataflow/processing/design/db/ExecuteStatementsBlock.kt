/*
 * Executes the optional timezone statement and then the design queries on a given transaction,
 * commits, and returns the execution result.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger

class ExecuteStatementsBlock(
    private val transaction: Transaction,
    private val name: String,
    private val setTZ: String?,
    private val designQueries: ArrayList<String>
) {
    fun run(): Any? {
        if (setTZ != null) transaction.exec(setTZ)
        // Two or more queries go through one batch call and a single query uses exec. An empty
        // list makes first() throw NoSuchElementException.
        val result = if (designQueries.size > 1) {
            transaction.execInBatch(designQueries)
        } else {
            transaction.exec(designQueries.first())
        }
        // Commit is reached only if every statement succeeded; any exception skips it.
        transaction.commit()
        logger.debug(DBDesignExecutorOpenMultipleStatementsTransactionInvokeSuspendInlinedTransactionDefaultClosure2x1x3x1(name))
        return result
    }
}
