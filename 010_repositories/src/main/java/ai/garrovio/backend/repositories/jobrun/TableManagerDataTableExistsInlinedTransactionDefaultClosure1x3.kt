/*
 * Runs, as a suspending function, a check of whether a table exists in the given database inside
 * the given transaction, then commits and logs completion.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.exists
import kotlinx.coroutines.CoroutineScope

class TableManagerDataTableExistsInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val table: Table,
    private val db: Database
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // If exists throws, the commit and the debug log are both skipped and the exception
        // reaches the caller.
        val result = this.table.exists(this.db)
        // The commit runs only after the check has produced its result.
        this.transaction.commit()
        logger.debug { "SQLTransaction(${this.name}) finished" }
        return result
    }
}
