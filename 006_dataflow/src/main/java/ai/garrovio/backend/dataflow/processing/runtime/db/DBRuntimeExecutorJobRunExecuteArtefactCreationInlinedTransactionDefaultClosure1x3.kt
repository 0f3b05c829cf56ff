/*
 * Runs each insert in list order on the given transaction, then commits and logs at debug level;
 * the coroutine scope argument goes unused.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.SQLExecutionException
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import kotlinx.coroutines.CoroutineScope

// Executes all artefact inserts inside the transaction and commits it
class DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val inserts: List<SQLRuntimeItem>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        inserts.forEach { (sql, description) ->
            try {
                transaction.exec(sql)
            } catch (t: Throwable) {
                // Wraps any failure with its SQL and description; the throw skips the later
                // inserts and the commit.
                throw SQLExecutionException(t, sql, description)
            }
        }
        // Reached only after every insert succeeded; an empty list commits with nothing executed.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
    }
}
