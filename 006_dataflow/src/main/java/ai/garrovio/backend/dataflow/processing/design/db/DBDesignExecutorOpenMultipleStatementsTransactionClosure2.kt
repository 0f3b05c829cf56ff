/*
 * Runs a sequence of design statements in one named database transaction and returns the result of
 * the last statement. Insert statements are rebuilt as DesignDBInsertStatement, and any statement
 * flagged by columnsSizeError is dropped. The remaining statements are rendered to SQL for the
 * execution database before the transaction opens. Inside the transaction, the timezone query for
 * location runs first, then each statement in order.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.CoroutineScope

internal class DBDesignExecutorOpenMultipleStatementsTransactionClosure2(
  private val statementBuilders: Sequence<AppDBStatement>,
  private val executionDb: Database,
  private val location: String?,
  private val nodeName: String,
  private val sortsGetter: (NodeId) -> Collection<CompiledSortBy>,
  private val sourcesInfo: List<SourceInfo>,
  private val sourceTableSamplingSize: Int?,
) : suspend (CoroutineScope) -> Any?
{
  override suspend fun invoke(scope: CoroutineScope): Any?
  {
    // The map is lazy, so generateInsertQueries runs for each insert only when mapTo walks the
    // sequence below, which is before the transaction starts.
    val inserts = statementBuilders.map { statement ->
      if (statement is DesignDBInsertStatement)
      {
        val (nodeTable, insertQuery) = statement
        DBDesignQueries.generateInsertQueries(
          sortsGetter,
          sourcesInfo,
          insertQuery,
          executionDb,
          sourceTableSamplingSize,
        )
        DesignDBInsertStatement(nodeTable, insertQuery)
      }
      else
      {
        statement
      }
    }

    val setTZ = executionDb.setTimezoneQuery(location)
    // statements whose column counts don't match are left out
    val designQueries = inserts.filterNot(AppDBStatement::columnsSizeError).mapTo(ArrayList()) { it.toSql(executionDb) }

    return transaction(db = executionDb, name = "openMultipleStatementsTransaction($nodeName)") {
      // This step is skipped when setTimezoneQuery returns null.
      setTZ?.let { exec(it) }
      // The block yields null when no statement survives the filter; otherwise it yields whatever
      // exec returns for the final statement.
      designQueries.map { exec(it) }.lastOrNull()
    }
  }
}
