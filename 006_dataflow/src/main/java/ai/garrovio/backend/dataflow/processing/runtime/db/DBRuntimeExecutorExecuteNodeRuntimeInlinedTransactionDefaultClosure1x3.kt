/*
 * Executes a node's SQL transaction: it attaches a node logger, inserts into the node table with a
 * timezone setup query taken from the flow settings, commits, and returns the Int result of the
 * insert. Nothing is caught here, so any failure from the logger setup, the insert or the commit
 * propagates to whoever invokes this closure, and the commit is then skipped.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.common.addNodeLogger
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.insert
import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

internal class DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val node: Node,
    private val json: Json,
    private val flowSettings: FlowSettings,
    private val nodeTable: Table,
    private val nodeQuery: Query
) : suspend (CoroutineScope) -> Int {

    override suspend fun invoke(scope: CoroutineScope): Int {
        // The node logger is attached before any query is built or run, so it is already in place
        // for the insert.
        transaction.addNodeLogger(DBRuntimeExecutor.logger, node, json)

        val setupTimezone = transaction.db.setTimezoneQuery(flowSettings.dateTime().timeZone)
        // insert receives the timezone setup query together with nodeQuery; its Int result is the
        // value invoke returns.
        val result = insert(nodeTable, setupTimezone, transaction, nodeQuery)

        // Commit comes only after insert returns; if insert throws, commit is never reached.
        transaction.commit()

        logger.debug { "SQLTransaction($name) finished" }

        return result
    }
}
