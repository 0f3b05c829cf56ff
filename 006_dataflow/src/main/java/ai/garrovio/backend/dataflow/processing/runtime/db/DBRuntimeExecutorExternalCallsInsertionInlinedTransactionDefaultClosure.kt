/*
 * Inserts a batch of rows into a node table inside a new transaction, optionally nested in an
 * outer one, and reports the outcome as a pair. The rows go in as one or more chunks under a
 * timeout, then the transaction commits. A closed database or an ignored error yields (null,
 * null), and an SQLException that is not ignored yields (null, e). Other failures are rethrown.
 * Each exit after the transaction opens closes its statements, and also the connection when there
 * is no outer transaction.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.sqlBuilder.Column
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
 * When outerTransaction is null this closure owns the connection and closes it on every exit;
 * otherwise it closes only its statements and leaves the connection to the outer transaction.
 */
class DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val processedChunk: List<List<Any?>>,
    private val nodeTable: Table,
    private val filteredColumns: List<Column>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {

        // A closed database counts as no error: nothing is inserted and no transaction is opened.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x1(name))
            return null to null
        } else {
            // repetitions must be non-null once the database is open; the assertion throws before
            // any transaction exists, so there is nothing to clean up.
            logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))
        }

        val transaction = db.newTransaction(name, readOnly, outerTransaction)
        val result = try {
            // Exceeding EXTERNAL_DB_QUERY_TIMEOUT throws a TimeoutCancellationException, which is
            // an Exception, so it reaches the generic branch below: swallowed with ignoreErrors,
            // rethrown otherwise.
            withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                when {
                    // Large inserts are split into chunks of 300 rows
                    processedChunk.size > 310 -> {
                        // For example, 311 rows become chunks of 300 and 11, and 605 rows become
                        // 300, 300 and 5, while 310 rows still go in a single call.
                        processedChunk.chunked(300).forEach { chunk ->
                            with(DBRuntimeExecutor) { transaction.insertChunk(nodeTable, chunk, filteredColumns) }
                        }
                    }
                    else -> with(DBRuntimeExecutor) { transaction.insertChunk(nodeTable, processedChunk, filteredColumns) }
                }
                // Commit is reached only after every chunk is inserted, so a failing chunk skips
                // it.
                transaction.commit()
                logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x3x1(name))
            }
        } catch (e: SQLException) {
            // With ignoreErrors the failure is dropped after cleanup, and the caller sees the same
            // (null, null) as for a closed database.
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug { "SQLTransaction($name): close statements and connection" }
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug { "SQLTransaction($name): close statements" }
                    transaction.closeStatements()
                }
                return null to null
            } else {
                // A BatchUpdateException cause is logged at info and anything else at warn; both
                // paths still hand the exception back.
                if (e.cause is BatchUpdateException) {
                    logger.info(e) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}" }
                } else {
                    logger.warn(e) { "SQLTransaction($name) failed, retry: ${e.message}" }
                }

                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x10(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x11(name))
                    transaction.closeStatements()
                }
                // Returning instead of throwing lets the caller decide whether to retry, using the
                // SQLException in the second element.
                return null to e
            }
        } catch (e: Exception) {
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x12(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x13(name))
                    transaction.closeStatements()
                }
                return null to null
            } else {
                logger.error(e, DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x14(name, e))
                if (outerTransaction == null) {
                    logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x15(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x16(name))
                    transaction.closeStatements()
                }
                // The exception propagates only after the statements, and any owned connection,
                // are closed.
                throw e
            }
        } catch (e: Throwable) {
            if (outerTransaction == null) {
                logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x15(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBRuntimeExecutorExternalCallsInsertionInlinedTransactionDefaultClosure1x16(name))
                transaction.closeStatements()
            }
            throw e
        }

        // Success-path cleanup uses the same ownership rule as the catch blocks.
        if (outerTransaction == null) {
            logger.debug { "SQLTransaction($name): close statements and connection" }
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug { "SQLTransaction($name): close statements" }
            transaction.closeStatements()
        }

        // result is the Unit produced by the timeout block.
        return result to null
    }
}
