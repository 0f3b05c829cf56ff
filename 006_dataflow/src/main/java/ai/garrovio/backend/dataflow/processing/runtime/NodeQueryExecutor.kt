package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.processing.common.createConfig
import ai.garrovio.backend.dataflow.processing.runtime.db.SQLRuntimeExecutorFactory
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import io.github.oshai.kotlinlogging.KotlinLogging

internal class NodeQueryExecutor(
  jobDescriptor: JobRunDescriptor,
  private val nodeQueryManager: RuntimeNodeQueryManager,
  private val jobRunTableManager: JobRunTableManager,
  private val nodeTableStateManager: NodeTableStateManager,
  private val destinationStore: DestinationStore,
  private val jobRunLogger: JobRunLogRepository,
  private val externalCallsProcessor: RuntimeExternalCallsProcessor,
  private val jobRunErrorHandler: JobRunErrorHandler,
) {
  internal val jobRunId = jobDescriptor.id
  internal val flowId = jobDescriptor.flowId
  private val permissions = jobDescriptor.permissions

  fun getPermissions() = permissions

  suspend fun toMaterializedRuntimeExecutor(
    node: DeclaredMaterializedNode,
    queries: List<NodeQuery>,
    compiledGraph: CompiledGraph,
    connector: Connector,
    systemTablesAsViews: Boolean,
    tableCreationConfig: TableCreationConfig,
  ): RuntimeExecutorCreated {
    val config =
      createConfig(
        node,
        isInTable = true,
        systemTablesAsViews,
        tableCreationConfig,
      )
    val outQuery =
      generateMaterializedNodeOutSql(node, compiledGraph, connector, config)
    val cleanedExecutor =
      SQLRuntimeExecutorFactory.constructSQLRuntimeExecutor(
        nodeQueryManager = nodeQueryManager,
        connector = connector,
        queries = queries,
        node = outQuery,
        tableCreationConfig = tableCreationConfig,
        compiledGraph = compiledGraph,
        systemTablesAsViews = systemTablesAsViews,
      )

    return cleanedExecutor.copy(
      internalDropSQL = cleanedExecutor.internalDropSQL + outQuery.tableDropSQL,
    )
  }

  private suspend fun generateMaterializedNodeOutSql(
    node: DeclaredMaterializedNode,
    compiledGraph: CompiledGraph,
    connector: Connector,
    tableCreationConfig: TableCreationConfig,
  ): NodeQuery {
    val result =
      generateNodeQueryOrRunImpl(compiledGraph, node) {
        val inTableRef =
          jobRunTableManager.createTableForNode(
            node = nodeQueryManager.getInTableIdForCompiledNode(node),
            compiledNode = node,
            db = connector.db,
            tableCreationConfig = tableCreationConfig,
            finalTableName = node.outDataSource.tableName,
          )

        val out = nodeQueryManager.executeMaterializedNodeOut(node)
        NodeQuery(
          node = node,
          nodeQuery = out,
          inTable = inTableRef.table,
          inTableCreationSQL = inTableRef.creationSql,
          inTableDropSQL = inTableRef.dropSql,
        )
      }
    return requireNotNull(result) { "SQL for node $this was not generated" }
  }

  private companion object {
    val logger = KotlinLogging.logger {}
  }
}
