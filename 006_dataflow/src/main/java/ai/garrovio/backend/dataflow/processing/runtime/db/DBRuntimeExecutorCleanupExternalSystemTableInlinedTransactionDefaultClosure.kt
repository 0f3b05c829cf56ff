/*
 * Runs one attempt of an external system table cleanup inside a new transaction, bounded by the
 * external query timeout, and reports the outcome as a pair of result and exception. The cleanup
 * work itself is done by the closure built from the transaction, connector and cleanup statements;
 * this class adds the closed-database check, logging and closing. Each exit taken after the
 * transaction is created closes it once: statements and connection when there is no outer
 * transaction, only statements when nested. Unignored SQL failures come back as the second
 * element, other exceptions are rethrown, and with ignoreErrors set both yield (null, null).
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Runs the external system table cleanup inside its own transaction.
 * SQL failures are reported in the result instead of being thrown, unless errors are ignored.
 */
internal class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val connector: Connector,
    private val cleanup: List<String>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    /**
     * Returns (result, null) on success, (null, e) for an unignored SQLException, and (null, null)
     * when the database is already closed or an error is ignored; a timeout leaves withTimeout as
     * a TimeoutCancellationException and so lands in the Exception branch.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
        // A closed database is not treated as an error: the attempt is skipped with a warning and
        // no transaction is opened, so nothing needs closing.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }

        // repetitions must hold a non-null count when invoke runs; the !! throws
        // NullPointerException otherwise, before any transaction exists.
        logger.debug(
            DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!)
        )

        // The transaction is nested under outerTransaction when one is given, and that choice
        // decides which close call each exit path below makes.
        val transaction = db.newTransaction(name, readOnly, outerTransaction)

        val pair: Pair<Unit?, Exception?> = try {

            // The cleanup closure runs under the external query timeout; its result is paired with
            // a null exception and reaches the caller only after the closing step at the end.
            withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x3(
                    transaction,
                    name,
                    connector,
                    cleanup
                )
            ) to null

        } catch (e: SQLException) {

            // Ignored SQL errors are swallowed entirely: the transaction is closed and the caller
            // sees neither a result nor the exception.
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x6(name))

                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x7(name))

                    transaction.closeStatements()
                }

                return Pair(null, null)
            }

            try {
                // A SQLException caused by a BatchUpdateException is logged at info level, any
                // other at warn.
                if (e.cause is BatchUpdateException) {
                    logger.info(e, DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x8(name, e))
                } else {
                    logger.warn(e, DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x9(name, e))
                }
            } catch (t: Throwable) {
                // If logging itself throws, the transaction is still closed before that throwable
                // propagates, because the sibling catch blocks of the outer try do not catch
                // exceptions thrown from this one.
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x15(name))

                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x16(name))

                    transaction.closeStatements()
                }

                throw t
            }

            if (outerTransaction == null) {
                logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x10(name))

                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x11(name))

                transaction.closeStatements()
            }

            // The SQLException is returned, not thrown, once the transaction has been closed.
            return Pair(null, e)

        } catch (e: Exception) {
            // Non-SQL exceptions, a timeout included, are also swallowed as (null, null) when
            // errors are ignored.
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x12(name))

                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x13(name))

                    transaction.closeStatements()
                }

                return Pair(null, null)
            }

            // the rethrown exception closes the transaction like any other failure
            try {
                logger.error(e, DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x14(name, e))

                throw e
            } catch (t: Throwable) {
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x15(name))

                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x16(name))

                    transaction.closeStatements()
                }

                throw t
            }
        } catch (t: Throwable) {
            if (outerTransaction == null) {
                logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x15(name))

                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x16(name))

                transaction.closeStatements()
            }

            throw t
        }

        // Reached only on success; the transaction is closed before the paired result is returned.
        if (outerTransaction == null) {
            logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x4(name))

            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x5(name))

            transaction.closeStatements()
        }

        return pair
    }
}
