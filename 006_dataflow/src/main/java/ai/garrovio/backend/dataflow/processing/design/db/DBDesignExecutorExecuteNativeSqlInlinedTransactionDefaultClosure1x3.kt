/*
 * Builds and runs an insert into nodeTable whose source is the prepared SQL of query, inside a
 * given transaction, then commits. invoke first attaches a node logger to the transaction. It then
 * has the dialect's function provider build the insert over nodeTable's non-auto-increment
 * columns, executes it, commits and logs the finished message. The ExecResult from exec is
 * returned unchanged.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.dataflow.processing.common.addNodeLogger
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.CustomQuery
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.filterNonAutoIncColumns
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

internal class DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val node: DeclaredNativeSQLNode,
    private val serializer: Json,
    private val executionDb: Database,
    private val nodeTable: Table,
    private val query: CustomQuery,
) : suspend (CoroutineScope) -> ExecResult? {

    override suspend fun invoke(scope: CoroutineScope): ExecResult? {
        // declaration is cast to Node, so a declaration of any other type throws
        // ClassCastException before any SQL runs.
        transaction.addNodeLogger(DBDesignExecutor.logger, node.declaration as Node, serializer)

        val stmt = executionDb.dialect.functionProvider.insert(executionDb, false, nodeTable,
            nodeTable.columns.filterNonAutoIncColumns(executionDb),
            query.prepareSQL(executionDb), null, false)

        val res = transaction.exec(stmt)

        // The commit follows a successful exec, and if exec throws, nothing is committed here.
        transaction.commit()
        logger.debug(ExecuteNativeSqlFinished(name))

        return res
    }

}
