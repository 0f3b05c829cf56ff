package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.db.SQLRuntimeExecutorFactory
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode

class NodeQueryExecutor(
    private val nodeQueryManager: RuntimeNodeQueryManager,
    private val jobRunTableManager: JobRunTableManager,
    private val jobRunErrorHandler: JobRunErrorHandler,
) {
    internal suspend fun toSubflowRuntimeExecutor(
        node: DeclaredSubflowNode,
        persistentQuery: NodeQuery,
        queries: List<NodeQuery>,
        compiledGraph: CompiledGraph,
        connector: Connector,
        systemTablesAsViews: Boolean,
        tableCreationConfig: TableCreationConfig
    ): RuntimeExecutorCreated {
        val createdTable = jobRunTableManager.createTableForNode(
            tableId = nodeQueryManager.getOutTableIdForCompiledNode(node),
            node = node,
            db = connector.db,
            tableCreationConfig = tableCreationConfig,
            table = node.outDataSource.tableName
        )

        val subflowCompiledGraph = node.subflowCompiledGraph ?: throw IllegalArgumentException("Subflow node ${node.id} has no compiled graph")
        val (inExecutor, inDropSQL) = toSQLRuntimeExecutor(
            node = node,
            persistentQuery = persistentQuery,
            queries = queries,
            compiledGraph = compiledGraph,
            connector = connector,
            systemTablesAsViews = systemTablesAsViews,
            tableCreationConfig = tableCreationConfig
        )

        val (subflowExecutors, systemTableDrops) = generateExecutorList(
            compiledGraph = subflowCompiledGraph,
            connector = connector,
            systemTablesAsViews = systemTablesAsViews,
            tableCreationConfig = tableCreationConfig,
            dropSQL = inDropSQL + createdTable.dropSql
        )

        val dropSQL = inDropSQL + systemTableDrops + createdTable.dropSql
        return RuntimeExecutorCreated(
            runtimeExecutor = SubflowRuntimeExecutor(listOf(inExecutor) + subflowExecutors),
            dropSql = dropSQL,
            systemTableDropSql = listOf()
        )
    }

    internal suspend fun toSQLRuntimeExecutor(
        node: CompiledNode,
        persistentQuery: NodeQuery,
        queries: List<NodeQuery>,
        compiledGraph: CompiledGraph,
        connector: Connector,
        systemTablesAsViews: Boolean,
        tableCreationConfig: TableCreationConfig
    ): RuntimeExecutorCreated {
        return when (node) {
            is SubflowNode -> {
                toSubflowRuntimeExecutor(
                    node = node as DeclaredSubflowNode,
                    persistentQuery = persistentQuery,
                    queries = queries,
                    compiledGraph = compiledGraph,
                    connector = connector,
                    systemTablesAsViews = systemTablesAsViews,
                    tableCreationConfig = tableCreationConfig
                )
            }

            is MaterializedNode -> {
                toMaterializedRuntimeExecutor(
                    node = node as DeclaredMaterializedNode,
                    queries = queries,
                    compiledGraph = compiledGraph,
                    connector = connector,
                    systemTablesAsViews = systemTablesAsViews,
                    tableCreationConfig = tableCreationConfig
                )
            }

            else -> {
                val previousQueries = queries
                    .associateBy { it.node.id }
                    .filterKeys { it != node.id }
                    .values
                    .toList()
                    .asReversed()

                SQLRuntimeExecutorFactory.constructSQLRuntimeExecutor(
                    nodeQueryManager = nodeQueryManager,
                    connector = connector,
                    previousQueries = previousQueries,
                    persistentQuery = persistentQuery,
                    tableCreationConfig = tableCreationConfig,
                    compiledGraph = compiledGraph,
                    systemTablesAsViews = systemTablesAsViews
                )
            }
        }
    }

    suspend fun generateRuntimeExecutorList(
        compiledGraph: CompiledGraph,
        connector: Connector,
        tableCreationConfig: TableCreationConfig,
        dropSQL: List<String>,
        appendSQL: suspend (queries: List<RuntimeExecutor>) -> Unit = { _ -> }
    ): ExecutorList {
        // check nodes for errors
        if(jobRunErrorHandler.checkErrors(compiledGraph)) {
            return ExecutorList(
                listOf(), dropSQL, listOf(),
                errorMessage = "Nodes have errors: ${compiledGraph.highlighters.errorMessages}"
            )
        }

        val containsViews = compiledGraph.allNodes.asSequence()
            .filterIsInstance<DeclaredDestinationNode>()
            .any { it is DeclaredDatabaseDestinationNode && it.dataSource.type == TableType.VIEW }

        return generateExecutorList(
            compiledGraph = compiledGraph,
            connector = connector,
            systemTablesAsViews = containsViews,
            tableCreationConfig = tableCreationConfig,
            dropSQL = dropSQL,
            appendSQL = appendSQL
        )
    }
}
