/*
 * Runs a group of runtime executors inside one database transaction. The UDFs are set up first on
 * the transaction's connection. Each executor then runs in list order with a context over the same
 * transaction, and the commit follows only after all of them have finished.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.DefaultExecutionContext
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExecutor
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import kotlinx.coroutines.CoroutineScope

/**
 * Transaction body: sets up the connector's UDFs, runs each executor in this transaction and commits.
 */
class DBRuntimeExecutorJobRunExecuteExecutorsInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val connector: Connector,
    private val executors: List<Any>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        connector.setupUdfs(transaction.connection.connection)
        // Each element must be a RuntimeExecutor; any other type fails the cast with an exception
        // before the commit.
        executors.forEach { executor ->
            (executor as RuntimeExecutor).execute(DefaultExecutionContext(transaction, connector.batchSQLExecution))
        }
        // Reached only if no executor threw.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
    }
}
