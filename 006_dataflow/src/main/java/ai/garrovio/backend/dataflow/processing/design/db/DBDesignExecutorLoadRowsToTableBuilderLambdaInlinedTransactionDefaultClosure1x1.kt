/*
 * Runs one pass of a database step as a suspend function that returns a (result, error) pair, so
 * SQL failures come back as data. It does nothing when db is closed. Otherwise it opens a
 * transaction on db, nested in outerTransaction if one is given, and runs the
 * DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x3 step under a
 * timeout with that transaction and the query settings. SQL errors are returned as the second
 * element and other exceptions are rethrown; ignoreErrors turns both into (null, null). The
 * finally block closes the transaction on every path that opened it.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val database: Database,
    private val flowSettings: FlowSettings,
    private val columns: List<Expression>,
    private val table: Table,
    private val orderBy: Collection<OrderByExpr>,
    private val tableDataBuilder: TableDataBuilder,
    private val columnsCount: Int,
    private val metaColumnsSize: Int
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {
    override suspend fun invoke(coroutineScope: CoroutineScope): Pair<Unit?, Exception?> {
        // A closed database yields (null, null), the same pair as a swallowed error, so a caller
        // cannot tell a skipped run from an ignored failure by the pair alone.
        if (db.isClosed) {
            logger.warn(DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x1(name))
            return Pair(null, null)
        }

        // repetitions must hold a non-null count here. This line sits outside the try, so a null
        // throws before any transaction is opened and there is nothing to close.
        logger.debug(
            DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x2(
                name,
                repetitions.get()!!
            )
        )

        // Whether outerTransaction is null decides how the finally block releases this
        // transaction.
        val transaction = db.newTransaction(
            name = name,
            readOnly = readOnly,
            outerTransaction = outerTransaction
        )
        try {
            // The step is cut off after EXTERNAL_DB_QUERY_TIMEOUT. The resulting timeout exception
            // is not an SQLException, so it lands in the general catch below.
            val value = withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x3(
                    transaction,
                    name,
                    database,
                    flowSettings,
                    columns,
                    table,
                    orderBy,
                    tableDataBuilder,
                    columnsCount,
                    metaColumnsSize
                )
            )
            return value to null
        } catch (sqlEx: SQLException) {
            if (ignoreErrors) {
                return Pair(null, null)
            }

            // An SQLException caused by a BatchUpdateException is logged at info and any other
            // SQLException at warn. In both cases the error is returned, not thrown.
            if (sqlEx.cause is BatchUpdateException) {
                logger.info(
                    sqlEx,
                    DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x8(name, sqlEx)
                )
            } else {
                logger.warn(
                    sqlEx,
                    DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x9(name, sqlEx)
                )
            }
            return Pair(null, sqlEx)
        } catch (exception: Exception) {
            // Non-SQL failures, timeouts included, become (null, null) when ignoreErrors is set.
            // Otherwise they are logged and rethrown after the finally block has closed the
            // transaction.
            if (ignoreErrors) {
                return Pair(null, null)
            }
            logger.error(
                exception,
                DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x14(name, exception)
            )
            throw exception
        } finally {
            // a transaction nested in an outer one keeps the shared connection open
            if (outerTransaction == null) {
                logger.debug(DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x4(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x5(name))
                transaction.closeStatements()
            }
        }
    }
}
