/*
 * Runs each executor in order against one shared execution context, built from the transaction and
 * the connector's batch setting, then commits the transaction and logs that it finished.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.DefaultExecutionContext
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExecutor
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger

internal suspend fun executeExecutorsTransaction(
    transaction: Transaction,
    name: String,
    connector: Connector,
    executors: List<RuntimeExecutor>
) {
    val context = DefaultExecutionContext(transaction, connector.batchSQLExecution)
    executors.forEach { e -> e.execute(context) }
    // The commit runs only after every executor has returned; an exception from any executor skips
    // both the commit and the log.
    transaction.commit()
    logger.debug({ "SQLTransaction($name) finished" })
}
