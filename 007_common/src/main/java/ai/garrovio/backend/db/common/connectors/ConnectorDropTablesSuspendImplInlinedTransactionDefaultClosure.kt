/*
 * Runs one attempt to drop grouped tables in a new transaction, bounded by an external query
 * timeout, and reports the outcome as a pair of result and SQLException.
 * DropTablesTransactionBlock does the dropping and the commit, while this closure closes the
 * transaction's resources on each exit path. With no outer transaction the connection is closed
 * along with the statements. With an outer transaction only the statements are closed, so the
 * outer one keeps its connection. When ignoreErrors is set, a failure yields two nulls, the same
 * as a closed database.
 */
package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val dbUnitGrouped: Map<Pair<String, String>, List<DBUnitPath>>,
    private val connector: Connector,
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {
    override suspend fun invoke(p1: CoroutineScope): Pair<Unit?, Exception?>  {
        // A closed database returns two nulls before any transaction is opened.
        if (db.isClosed) {
            logger.warn(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }
        // repetitions must hold a value here, because a null makes the !! throw
        // NullPointerException before the transaction exists.
        logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))

        // Created before the try so every catch below can close it; readOnly and the outer
        // transaction are passed straight through.
        val transaction: Transaction =
            db.newTransaction(name, readOnly, outerTransaction)

        val pair: Pair<Unit?, SQLException?>
        try {
            try {
                // withTimeout cancels the block after EXTERNAL_DB_QUERY_TIMEOUT and throws
                // TimeoutCancellationException, which is an Exception and so reaches the second
                // catch, not the SQLException one.
                val result = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT, DropTablesTransactionBlock(
                    transaction,
                    name,
                    dbUnitGrouped,
                    connector))
                // On success the pair carries Unit and no exception, and closing is left to the
                // code after the outer try.
                pair = Pair(result, null)
            } catch (e: SQLException) {
                // An ignored SQL failure closes the same resources as the success path, then
                // returns two nulls and drops the exception.
                if (ignoreErrors) {
                    if (outerTransaction == null) {
                        logger.debug(CloseAllAfterIgnoredLog(name))
                        transaction.closeStatementsAndConnection()
                    }
                    else {
                        logger.debug(CloseStatementsAfterIgnoredLog(name))
                        transaction.closeStatements()
                    }
                    return Pair(null, null)
                } else {
                    // A failure caused by a batch update is logged at info level, and any other
                    // SQLException is logged as a warning that mentions a retry.
                    if (e.cause is BatchUpdateException)
                        logger.info(e, BatchUpdateFailedLog(name, e))
                    else
                        logger.warn(e, SqlRetryLog(name, e))

                    if (outerTransaction == null) {
                        logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x10(name))
                        transaction.closeStatementsAndConnection()
                    }
                    else {
                        logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x11(name))
                        transaction.closeStatements()
                    }
                    // The SQLException is returned as a value, not thrown, so the caller receives
                    // it alongside a null result.
                    return Pair(null, e)
                }
            } catch (cause: Exception) {
                // Any other exception, a timeout included, is swallowed when ignoreErrors is set;
                // otherwise it is logged as an error and rethrown.
                if (ignoreErrors) {
                    if (outerTransaction == null) {
                        logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x12(name))
                        transaction.closeStatementsAndConnection()
                    }
                    else
                    {
                        logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x13(name))
                        transaction.closeStatements()
                    }
                    return Pair(null, null)
                } else {
                    logger.error(cause, ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x14(name, cause))
                    throw cause
                }
            }
        } catch (cause: Throwable) {
            // Close once on the aborting path, then rethrow
            if (outerTransaction == null) {
                logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x15(name))
                transaction.closeStatementsAndConnection()
            }
            else {
                logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x16(name))
                transaction.closeStatements()
            }
            throw cause
        }

        // Reached only after the block succeeds, so resources are released here exactly once on
        // that path.
        if (outerTransaction == null) {
            logger.debug(CloseAllLog(name))
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(CloseStatementsLog(name))
            transaction.closeStatements()
        }

        return pair
    }
}
