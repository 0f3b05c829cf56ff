/*
 * Counts all rows of the given table within the supplied transaction, commits that transaction,
 * logs completion and returns the count as a Long.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.selectAll

import kotlinx.coroutines.CoroutineScope

class TableManagerDataTableSizeInlinedTransactionDefaultClosure1x3(private val transaction: Transaction, private val name: String, private val table: Table) :
    suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        val count = table.selectAll().count(transaction)
        // The commit runs only after counting succeeds; if counting throws, nothing is committed
        // here and the exception propagates.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return count
    }
}
