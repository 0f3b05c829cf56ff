/*
 * Runs a list of SQL items on the context's transaction connection in one of three ways: as one
 * batch, as batches split around canFail items, or one statement at a time when batches are
 * unsupported. Errors from canFail items are ignored or logged. Any other failure in the
 * one-at-a-time path is rethrown as SQLExecutionException. The connection is committed at the end
 * only when commitAfterExecution is set.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.connection.JdbcConnection
import io.github.oshai.kotlinlogging.KotlinLogging

open class SQLRuntimeExecutor(
    private val sqlList: List<SQLRuntimeItem>,
    override val commitAfterExecution: Boolean = false
) : RuntimeExecutor {
    override fun execute(context: ExecutionContext) {
        val connection = context.transaction.connection

        val batchSQLExecutionSupported = context.batchSQLExecutionSupported

        // The run block lets the split-batch path leave early with return@run and still reach the
        // commit step below.
        run {
            // if we have at least 1 canFail, we need to execute them without batch, else there we will not be able to handle the error
            if (batchSQLExecutionSupported && sqlList.any { it.canFail }) {
                return@run executeBatchThatCanFailInMiddle(context = context)
            }

            if (batchSQLExecutionSupported) {
                context.transaction.execInBatch(stmts = sqlList.map { it.sql })
            } else {
                // Without batch support, each statement is prepared and executed on its own, in
                // list order, so a failure stops the remaining items unless canFail is set.
                for ((sql, description, canFail) in sqlList) {
                    try {
                        connection.prepareStatement(sql, returnGeneratedKeys = false).execute()
                    } catch (t: Throwable) {
                        if (canFail) {
                            // failure is allowed for this statement, ignore it
                        } else {
                            throw SQLExecutionException(
                                t = t,
                                sql = sql,
                                description = description
                            )
                        }
                    }
                }
            }
        }

        if (commitAfterExecution) {
            connection.commit()
        }
    }

    /**
     * Groups consecutive non-failing items into batches and runs each canFail item alone between
     * them. For items [A, B(canFail), C] it runs batch [A], then B alone, then batch [C], keeping
     * list order.
     */
    private fun executeBatchThatCanFailInMiddle(context: ExecutionContext) {
        val connection = context.transaction.connection

        val currentSQL = mutableListOf<String>()

        for (runtimeItem in this.sqlList) {
            val currentShouldNotFail = !runtimeItem.canFail

            if (currentShouldNotFail) {
                currentSQL.add(runtimeItem.sql)
                continue
            }

            // need to execute in error tolerance mode
            if (currentSQL.isNotEmpty()) {
                // we found a statement that can fail, but the previous sql strings can be executed in batch
                context.transaction.execInBatch(stmts = currentSQL)
                currentSQL.clear()
            }

            this.executeSingleStatementWithErrorSkip(
                connection = connection,
                runtimeItem = runtimeItem
            )
        }

        if (currentSQL.isNotEmpty()) {
            // execute last batch
            context.transaction.execInBatch(stmts = currentSQL)
        }
    }

    private fun executeSingleStatementWithErrorSkip(
        connection: JdbcConnection,
        runtimeItem: SQLRuntimeItem
    ) {
        // Committing first keeps the earlier batches out of the rollback below, so a failure here
        // undoes only this one statement.
        connection.commit()
        try {
            connection.prepareStatement(runtimeItem.sql, returnGeneratedKeys = false).execute()
            connection.commit()
        } catch (e: Throwable) {
            connection.rollback()

            logger.info { "Error SQL execution, but OK, skip this error: ${e.message}" }
        }
    }

    override val logStringList: List<String> by lazy { this.sqlList.map { it.sql } }

    private companion object {
        private val logger = KotlinLogging.logger { }
    }
}
