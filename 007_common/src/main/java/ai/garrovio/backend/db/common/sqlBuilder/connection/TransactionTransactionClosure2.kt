/*
 * Runs one attempt of a transaction body as a suspend function of a coroutine scope, returning the
 * body's value paired with any SQL error. When the database is closed it does nothing; otherwise
 * it opens a transaction under any outer one, runs the body under a fixed timeout, and closes the
 * transaction in every case. SQL errors are returned rather than thrown, while other exceptions
 * are rethrown; with ignoreErrors set, both become a pair of nulls. The repetitions value is read
 * only for logging.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

@Suppress("TooGenericExceptionCaught")
internal class TransactionTransactionClosure2(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val statement: suspend Transaction.() -> Any?,
) : suspend (CoroutineScope) -> Pair<Any?, SQLException?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Any?, SQLException?> {
        if (db.isClosed) {
            logger.warn(TransactionExecuteTransactionRequestClosure2(name))
            // This is the same (null, null) pair that a swallowed error yields.
            return Pair(null, null)
        } else {
            // The repetitions value must be set before invoke, since a null here throws
            // NullPointerException.
            logger.debug(TransactionExecuteTransactionRequestClosure3(name, repetitions.get()!!))
            val transaction = db.newTransaction(name, readOnly, outerTransaction)
            return try {
                val value =
                    withTimeout(
                        GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                        TransactionTransactionInvokeSuspendInlinedExecuteTransactionRequestClosure2x1(statement, transaction, name),
                    )
                value to null
            } catch (cause: SQLException) {
                // A timeout is not handled here: it throws a cancellation exception, which the
                // generic branch below catches.
                handleSqlException(cause)
            } catch (cause: Exception) {
                if (!ignoreErrors) {
                    logger.error(cause, TransactionExecuteTransactionRequestClosure6(name, cause))
                    // The finally block still closes the transaction before the exception
                    // propagates.
                    throw cause
                }
                null to null
            } finally {
                closeTransaction(transaction)
            }
        }
    }

    private fun handleSqlException(cause: SQLException): Pair<Any?, SQLException?> {
        if (ignoreErrors) {
            return null to null
        } else {
            // batch update failures are logged at a lower level
            if (cause.cause is BatchUpdateException) {
                logger.info(cause, TransactionExecuteTransactionRequestClosure4(name, cause))
            } else {
                logger.warn(cause, TransactionExecuteTransactionRequestClosure5(name, cause))
            }
            return null to cause
        }
    }

    private fun closeTransaction(transaction: Transaction) {
        // Only the outermost transaction releases the connection; a nested one closes its
        // statements and leaves the connection to the outer transaction.
        if (outerTransaction == null) {
            logger.debug(TransactionExecuteTransactionRequestClosure7(name))
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(TransactionExecuteTransactionRequestClosure8(name))
            transaction.closeStatements()
        }
    }
}
