/*
 * Checks whether a table exists by opening a new transaction and running the existence query under
 * the external database query timeout. It returns a pair of the result and an exception. A closed
 * database yields (null, null). A SQLException is returned as the second element. Any other
 * exception is rethrown unless ignoreErrors is set, in which case every failure also yields (null,
 * null). The finally block always releases the transaction's statements, and closes the connection
 * too when no outer transaction was passed.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

// Runs the table-existence query in its own transaction under the external query timeout
class TableManagerDataTableExistsInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val table: Table,
    private val tableDatabase: Database
) : suspend (CoroutineScope) -> Pair<Boolean?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean?, Exception?> {
        // Returning (null, null) here looks the same to callers as an ignored error.
        if (db.isClosed) {
            logger.warn(TableManagerDataTableExistsInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }
        // repetitions must hold a non-null value here, or the !! throws before any transaction is
        // opened.
        logger.debug(TableManagerDataTableExistsInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))

        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        try {
            return Pair(
                withTimeout(
                    timeout = GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                    block = TableManagerDataTableExistsInlinedTransactionDefaultClosure1x3(transaction, name, table, tableDatabase)
                ), null
            )
        } catch (e: SQLException) {
            if (ignoreErrors) {
                return Pair(null, null)
            }

            // Batch update failures are logged at info and other SQL failures at warn; both return
            // the exception instead of throwing.
            if (e.cause is BatchUpdateException) {
                logger.info(e, TableManagerDataTableExistsInlinedTransactionDefaultClosure1x8(name, e))
            } else {
                logger.warn(e, TableManagerDataTableExistsInlinedTransactionDefaultClosure1x9(name, e))
            }
            return Pair(null, e)
        } catch (e: Exception) {
            if (ignoreErrors) {
                return Pair(null, null)
            }

            // withTimeout's TimeoutCancellationException is an Exception, so a timeout reaches
            // this branch.
            logger.error(e, TableManagerDataTableExistsInlinedTransactionDefaultClosure1x14(name, e))
            throw e
        } finally {
            // The connection is closed only when there is no outer transaction; with one, only
            // statements are closed, so the shared connection stays open.
            if (outerTransaction == null) {
                logger.debug(TableManagerDataTableExistsInlinedTransactionDefaultClosure1x4(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(TableManagerDataTableExistsInlinedTransactionDefaultClosure1x5(name))
                transaction.closeStatements()
            }
        }
    }
}
