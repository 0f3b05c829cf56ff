package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateSuccess
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.CreatedTable
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.tools.coroutines.GarrovioJobRunTimeouts
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.withTimeout

private val logger = KotlinLogging.logger { }

class NodeQueryExecutor(
    // services & helpers
    private val nodeQueryManager: RuntimeNodeQueryManager,
    private val jobRunTableManager: JobRunTableManager,
    private val nodeTableStateManager: NodeTableStateManager,
    private val externalCallsProcessor: RuntimeExternalCallsProcessor,
    // ids
    private val jobRunId: JobRunId,
    private val flowId: FlowId,
) {
    /**
     * Method, which is checking, that node dependsOn nodes are SUCCESSFULLY processed
     *
     * @param node - Given node
     */
    internal suspend fun checkNodeDependsOnCorrectNodes(node: CompiledNode, compiledGraph: CompiledGraph) {
        logger.debug {
            "Check Node(${jobRunId.display()}, ${flowId.display()}, ${node.nodeReference.display()}) depends on successfully processed nodes"
        }
        val nodeTableStates = nodeTableStateManager.readAllStates()

        node.dependsOn.forEach { dependsOn ->
            val dependsOnNodeId = dependsOn.referenceId
            val dependsOnNode = compiledGraph.nodeByIdOrNull(dependsOnNodeId)
                ?: error("Referenced node $dependsOnNodeId is not found")
            val dependsOnNodeReference = dependsOnNode.nodeReference

            val tableResult = nodeTableStates[dependsOnNodeReference]
                ?: NodeQueryExecutorCheckNodeDependsOnCorrectNodesTableResultClosure3x1

            withTimeout(
                GarrovioJobRunTimeouts.JOB_RUN_WAIT_SOURCE_TIMEOUT,
                NodeQueryExecutorCheckNodeDependsOnCorrectNodesClosure3x1(tableResult)
            )
            if (tableResult !is TableStateSuccess) {
                error("Depends on node with bad state, table state: $tableResult")
            }
        }
    }

    internal suspend fun generateNodeQueryOrRun(
        compiledGraph: CompiledGraph,
        node: CompiledNode,
        connector: Connector,
        tableCreationConfig: TableCreationConfig,
    ): NodeQuery? {
        return generateNodeQueryOrRunImpl(compiledGraph, node, node !is DeclaredExternalCallsNode)
        {
            val tableId = nodeQueryManager.getInTableIdForCompiledNode(node)
            // generate table config for the node
            val tableCreationConfigForSubExecution = generateTableConfig(node, tableCreationConfig, permissions)
            // generate table for the current node
            val createdTable =
                jobRunTableManager.createTableForNode(tableId, node, connector.db, tableCreationConfigForSubExecution)
            // build the node query, or run the external calls for the node
            val resultQuery =
                executeNodeQuery(node, compiledGraph, createdTable, connector, externalCallsProcessor, nodeQueryManager)

            NodeQuery(node, resultQuery, createdTable)
        }
    }

    /**
     * Method, which generates table config from the sql table config.
     * It is main responsibility to support tables for subflow destinations (SUBFLOW)
     **/
    private fun generateTableConfig(
        node: CompiledNode,
        tableCreationConfig: TableCreationConfig,
        permissions: Permissions
    ): TableCreationConfig {
        return if (node is DeclaredSubflowDestinationNode) {
            val subFlowOutDataSource = node.subflowNode.outDataSource
            tableCreationConfig.copy(
                schemaName = subFlowOutDataSource.schemaName,
                catalogName = subFlowOutDataSource.catalogName,
                tableName = subFlowOutDataSource.tableName,
                dropIfExists = true,
                permissions = tableCreationConfig.permissions ?: permissions,
            )
        } else {
            tableCreationConfig.copy(
                createTableAsView = tableCreationConfig.createTableAsView && node !is DeclaredExternalCallsNode,
                createTable = node !is DeclaredExternalCallsNode,
                permissions = tableCreationConfig.permissions ?: permissions
            )
        }
    }

    private suspend fun executeNodeQuery(
        node: CompiledNode,
        compiledGraph: CompiledGraph,
        createdTable: CreatedTable,
        connector: Connector,
        externalCallsProcessor: RuntimeExternalCallsProcessor,
        nodeQueryManager: RuntimeNodeQueryManager,
    ): Query? {
        if (node is DeclaredEditableSourceNode) {
            if (node.isEmpty()) {
                return null
            }
        }
        if (node is DeclaredExternalCallsNode) {
            try {
                externalCallsProcessor
                    .executeExternalCallsNode(
                        compiledGraph,
                        node,
                        createdTable.table,
                        connector.db,
                    )
            } catch (e: Throwable) {
                // drop the table of the external system before rethrowing
                DBRuntimeExecutor.cleanupExternalSystemTable(connector, createdTable.dropSql)
                throw e
            }
            return null
        }
        val query = nodeQueryManager.nodeQuery(compiledGraph, node, createdTable.table, connector)
        return query
    }

}
