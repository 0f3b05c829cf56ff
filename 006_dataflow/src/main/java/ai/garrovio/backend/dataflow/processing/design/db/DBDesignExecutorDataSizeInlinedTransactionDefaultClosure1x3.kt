/*
 * Counts every row of one table inside the given transaction, as a suspending block run with a
 * coroutine scope. It then commits that transaction, logs that it finished and returns the row
 * count.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import kotlinx.coroutines.CoroutineScope

class DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val userTable: Table,
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long {
        val r = userTable.selectAll().count(transaction)
        // The commit comes after the count, so a count that throws leaves the transaction
        // uncommitted.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return r
    }
}
