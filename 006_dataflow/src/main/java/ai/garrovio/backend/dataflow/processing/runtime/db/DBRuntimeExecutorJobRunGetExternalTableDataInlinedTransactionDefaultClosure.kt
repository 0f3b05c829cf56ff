/*
 * Reads an external database table into a TableDataBuilder inside one transaction, packaged as a
 * suspend function value that callers invoke with a coroutine scope. Each call opens a
 * transaction, nested in the outer one if given, and runs the setup block. It then counts the rows
 * and copies up to blockRowLimit rows of the first columnsCount columns, all under the external
 * query timeout, and commits. The returned pair has three outcomes. On success it holds the
 * builder and no error. On a reported SQL failure it holds no builder and the SQLException. It is
 * null to null when the database is closed or errors are ignored. Every path closes the
 * transaction exactly once before returning or rethrowing.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Holds all inputs of one read as constructor state, so the instance can be passed around as a
 * plain suspend lambda.
 */
class DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val setupDB: Transaction.() -> Unit,

    private val tableName: String,
    private val node: CompiledNode,
    private val columnsCount: Int,
    private val table: Table,
    private val blockRowLimit: Int?
) : suspend (CoroutineScope) -> Pair<TableDataBuilder?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<TableDataBuilder?, Exception?> {
        // A closed database returns before any transaction is opened, giving the same null to null
        // pair as an ignored error.
        if (db.isClosed) {
            logger.warn(DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x1(name))
            return null to null
        }
        logger.debug(
            DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!)
        )
        // The same outerTransaction value later decides whether closeTransaction releases the
        // connection or only the statements.
        val transaction = db.newTransaction(name, readOnly, outerTransaction)

        // every outcome closes the transaction once, with its own log messages
        var result: Pair<TableDataBuilder?, Exception?>
        var closeAllLog: () -> Any?
        var closeStatementsLog: () -> Any?
        try {
            try {
                // The timeout covers setup, counting, reading and commit together. On expiry,
                // withTimeout throws TimeoutCancellationException, which is an Exception and so
                // reaches the generic catch below.
                val tableDataBuilder = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                    transaction.setupDB()

                    val rowsCount = DBRuntimeExecutor.getRowsCount(transaction, tableName)

                    // Both row counts come from the full table count, even when blockRowLimit
                    // later copies fewer rows.
                    val tableDataBuilder = TableDataBuilder(
                        tableId = null,
                        nodeId = node.id,
                        countTotalRows = rowsCount.toInt(),
                        previewFields = node.previewFields.take(columnsCount),
                        rowsCount = rowsCount.toInt()
                    )

                    // A null result from getData appends no rows. With blockRowLimit 5 on a 20-row
                    // table, only rows 0 to 4 of the sequence are copied.
                    DBRuntimeExecutor.getData(transaction, tableName, table)?.asSequence()?.run {
                        if(blockRowLimit == null){
                            this
                        }else{
                            take(blockRowLimit)
                        }
                    }?.forEachIndexed { index, row ->
                        val values = (0 until columnsCount).map { row[it] }
                        // Row indexes start at one, so the first row read is appended with
                        // rowIndex 1.
                        tableDataBuilder.appendRow(
                            rowIndex = index.inc(),
                            escapeCheckDataTypes = false,
                            values = values
                        )
                    }

                    // The commit runs only after every row is appended, so a failure while reading
                    // leaves the transaction uncommitted.
                    tableDataBuilder.also {
                        transaction.commit()
                        logger.debug(
                            DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x3x1(name)
                        )
                    }
                }
                result = tableDataBuilder to null
                closeAllLog = { "SQLTransaction($name): close statements and connection" }
                closeStatementsLog = { "SQLTransaction($name): close statements" }
            } catch (sqlError: SQLException) {
                if (ignoreErrors) {
                    result = null to null
                    closeAllLog = { "SQLTransaction($name): close statements and connection" }
                    closeStatementsLog = { "SQLTransaction($name): close statements" }
                } else {
                    // A BatchUpdateException cause is logged at info level and any other SQL error
                    // as a warning. Both are returned to the caller in the pair rather than
                    // thrown.
                    if(sqlError.cause is BatchUpdateException) {
                        logger.info(sqlError) {
                            "SQLTransaction($name) failed, can't execute SQL statement failed: ${sqlError.message}"
                        }
                    } else {
                        logger.warn(sqlError) {
                            "SQLTransaction($name) failed, retry: ${sqlError.message}"
                        }
                    }
                    result = null to sqlError
                    closeAllLog = DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x10(name)
                    closeStatementsLog = DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x11(name)
                }
            } catch (e: Exception) {
                // Unless errors are ignored, non-SQL failures, timeouts included, are rethrown.
                // The rethrow passes through the outer catch, which closes the transaction.
                if (!ignoreErrors) {
                    logger.error(
                        e,
                        DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x14(name, e)
                    )
                    throw e
                }
                result = null to null
                closeAllLog = DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x12(name)
                closeStatementsLog = DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x13(name)
            }
        } catch (e: Throwable) {
            // Reached by the rethrow above or by any Throwable that escapes the inner handlers,
            // such as an Error. The transaction is closed before the throwable continues upward.
            transaction.closeTransaction(
                outerTransaction = outerTransaction,
                closeAllLog = DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x15(name),
                closeStatementsLog = DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x16(name)
            )
            throw e
        }
        // On the normal path, this uses the log messages chosen by whichever branch set result.
        transaction.closeTransaction(
            outerTransaction = outerTransaction,
            closeAllLog = closeAllLog,
            closeStatementsLog = closeStatementsLog
        )
        return result
    }

    /**
     * Without an outer transaction this transaction owns the connection, so it closes the
     * connection together with the statements. Inside an outer transaction only the statements are
     * closed, and the enclosing connection stays usable.
     */
    private fun Transaction.closeTransaction(
        outerTransaction: Transaction?,
        closeAllLog: () -> Any?,
        closeStatementsLog: () -> Any?
    ) = if (outerTransaction == null) {
        logger.debug(closeAllLog)
        closeStatementsAndConnection()
    } else {
        logger.debug(closeStatementsLog)
        closeStatements()
    }
}
