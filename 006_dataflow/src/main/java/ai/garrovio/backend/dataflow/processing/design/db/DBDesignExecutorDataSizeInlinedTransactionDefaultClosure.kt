/*
 * Runs one transaction for the data-size step under the external query timeout and reports the
 * outcome as a pair of result and exception. Each invoke opens a transaction on db, nested in
 * outerTransaction when one is given, and runs the 1x3 closure with it inside withTimeout. Each
 * exit after that point closes the transaction's statements, and also its connection only when
 * there is no outer transaction.
 */
package ai.garrovio.backend.dataflow.processing.design.db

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

/**
 * repetitions must hold a non-null value when invoke runs; ignoreErrors decides whether a failure
 * is returned, thrown or swallowed.
 */
internal class DBDesignExecutorDataSizeInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val userTable: Table,
) : suspend (CoroutineScope) -> Pair<Long?, Exception?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Long?, Exception?> {
        // A closed database is logged and yields Pair(null, null) without opening a transaction.
        if (db.isClosed) {
            logger.warn(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }

        // run the transaction
        logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))
        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        // SQLException is caught first, then other Exceptions, which include the
        // TimeoutCancellationException from withTimeout, then Errors and other Throwables.
        val res: Long? = try {
            withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x3(transaction, name, userTable)
            )
        } catch (e: SQLException) {
            // With ignoreErrors set, a SQL failure is neither reported nor returned, and the
            // caller gets Pair(null, null).
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x6(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x7(name))
                    transaction.closeStatements()
                }

                return Pair(null, null)
            }

            try {
                // SQL errors caused by a BatchUpdateException are logged at info, and all others
                // at warn.
                if (e.cause is BatchUpdateException) {
                    logger.info(e, DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x8(name, e))
                } else {
                    logger.warn(e, DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x9(name, e))
                }
            } catch (t: Throwable) {
                // If logging throws, the transaction is still closed before the throwable is
                // rethrown.
                if (outerTransaction == null) {
                    logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x15(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x16(name))
                    transaction.closeStatements()
                }
                throw t
            }

            if (outerTransaction == null) {
                logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x10(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x11(name))
                transaction.closeStatements()
            }

            // The SQL failure is returned rather than thrown, so callers must check the second
            // element.
            return Pair(null, e)
        } catch (e: Exception) {
            try {
                // Unless ignored, a non-SQL exception, a timeout included, is logged and rethrown,
                // and the catch below closes the transaction first.
                if (!ignoreErrors) {
                    logger.error(e, DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x14(name, e))

                    throw e
                }
            } catch (t: Throwable) {
                if (outerTransaction == null) {
                    logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x15(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x16(name))
                    transaction.closeStatements()
                }
                throw t
            }

            if (outerTransaction == null) {
                logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x12(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x13(name))
                transaction.closeStatements()
            }

            // Ignored non-SQL exceptions end the same way as ignored SQL errors.
            return Pair(null, null)
        } catch (e: Throwable) {
            // Errors and other non-Exception throwables always propagate, whatever ignoreErrors
            // says.
            if (outerTransaction == null) {
                logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x15(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x16(name))
                transaction.closeStatements()
            }
            throw e
        }

        // A standalone transaction closes its statements and connection, while one nested in
        // outerTransaction closes only its statements.
        if (outerTransaction == null) {
            logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x4(name))
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug(DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x5(name))
            transaction.closeStatements()
        }

        // res may itself be null, so Pair(null, null) can also follow a success.
        return Pair(res, null)
    }
}
