/*
 * Turns a compiled flow graph into the runtime executors of one job run and records each node's
 * progress along the way. generateRuntimeExecutorList stops early when the graph has errors, and
 * otherwise hands off to generateExecutorList. That method splits the graph into materialization
 * threads, each a persistent node with the nodes feeding it, and groups those threads into batches
 * that end before the next thread containing an external-calls node. Each node is processed
 * through generateNodeQueryOrRunImpl, which waits for the node's dependencies, times the work and
 * records its state. Every batch except the last is executed at once, and the last batch is
 * returned. Drop statements gather in mutable lists shared across the whole loop, and they are run
 * if anything fails.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.processing.common.createConfig
import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.db.SQLRuntimeExecutorFactory
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateSuccess
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.CreatedTable
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.algorithms.IBranchedDirectedGraph
import ai.garrovio.core.graph.algorithms.IDirectedGraph
import ai.garrovio.core.graph.algorithms.dfs
import ai.garrovio.core.graph.algorithms.topologicalSortReversed
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredFollowUpNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.tools.coroutines.GarrovioJobRunTimeouts
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withTimeout

/**
 * Holds the collaborators of a single job run; every method reads and updates the shared node
 * table states, the destination store and the job run log through them.
 */
class NodeQueryExecutor(
  jobDescriptor: JobRunDescriptor,
  private val nodeQueryManager: RuntimeNodeQueryManager,
  private val jobRunTableManager: JobRunTableManager,
  private val nodeTableStateManager: NodeTableStateManager,
  private val destinationStore: DestinationStore,
  private val jobRunLogger: JobRunLogRepository,
  private val externalCallsProcessor: RuntimeExternalCallsProcessor,
  private val jobRunErrorHandler: JobRunErrorHandler,
) {
  /**
   * Used in log lines and as the key under which failures are appended to the job run log.
   */
  internal val jobRunId = jobDescriptor.id
  internal val flowId = jobDescriptor.flowId
  /**
   * Fallback permissions: generateTableConfig uses them only when the table creation config
   * carries none of its own.
   */
  private val permissions = jobDescriptor.permissions

  fun getPermissions() = permissions

  /**
   * Builds the executor for a materialized node: the earlier queries of its thread plus the node's
   * out query, which acts as the persistent query.
   */
  suspend fun toMaterializedRuntimeExecutor(
    node: DeclaredMaterializedNode,
    queries: List<NodeQuery>,
    compiledGraph: CompiledGraph,
    connector: Connector,
    systemTablesAsViews: Boolean,
    tableCreationConfig: TableCreationConfig,
  ): RuntimeExecutorCreated {
    // The node is forced persistent here, whatever the calling thread decided.
    val config =
      node.createConfig(
        nodeIsPersistent = true,
        systemTablesAsViews,
        tableCreationConfig,
      )
    val outQuery =
      generateMaterializedNodeOutSql(node, compiledGraph, connector, config)
    val cleanedExecutor =
      SQLRuntimeExecutorFactory.constructSQLRuntimeExecutor(
        nodeQueryManager = nodeQueryManager,
        connector = connector,
        previousQueries = queries,
        persistentQuery = outQuery,
        tableCreationConfig = tableCreationConfig,
        compiledGraph = compiledGraph,
        systemTablesAsViews = systemTablesAsViews,
      )

    // The out table's drop statement is appended after the factory's internal drops, so it is
    // cleaned up together with the other system tables.
    return cleanedExecutor.copy(
      internalDropSQL = cleanedExecutor.internalDropSQL + outQuery.tableDropSQL,
    )
  }

  /**
   * Creates the node's in table, named after outDataSource.tableName, and wraps the out query;
   * running it through generateNodeQueryOrRunImpl means dependencies are awaited and the node's
   * state is recorded.
   */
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
            tableReference = nodeQueryManager.getInTableIdForCompiledNode(node),
            node = node,
            db = connector.db,
            tableCreationConfig = tableCreationConfig,
            tableName = node.outDataSource.tableName,
          )

        val out = nodeQueryManager.executeMaterializedNodeOut(node)
        NodeQuery(
          node = node,
          query = out,
          table = inTableRef.table,
          tableCreationSQL = inTableRef.creationSql,
          tableDropSQL = inTableRef.dropSql,
        )
      }
    // generateNodeQueryOrRunImpl has already logged the failure and marked the node as errored
    // when it returns null; requireNotNull then turns that null into an IllegalArgumentException
    // for the caller.
    return requireNotNull(result) { "SQL for node $this was not generated" }
  }

  internal companion object {
    /**
     * Shared by every method here, including the private extension helpers.
     */
    val logger = KotlinLogging.logger {}
  }


    /**
     * Generates the node's query or runs it, reporting progress, timing and the outcome to the
     * node table state, the destination store and the job run log. Returns null on failure.
     */
    internal suspend fun generateNodeQueryOrRunImpl(
        compiledGraph: CompiledGraph,
        node: CompiledNode,
        generatingQuery: Boolean = true,
        block: suspend () -> NodeQuery,
    ): NodeQuery? {
        // External-calls nodes pass false and are reported as "running", because their calls
        // really execute during this step instead of only producing SQL.
        val processDescription = if (generatingQuery) "generating node SQL" else "running"
        val declaredNodeReference = node.nodeReference
        // Progress is set before the dependency wait, so a node blocked on its sources already
        // shows as in progress.
        nodeTableStateManager.progress(declaredNodeReference, processDescription)
        logger.info {
            "Started $processDescription $node, ${jobRunId.display()}, ${flowId.display()}"
        }
        // Any Throwable, including a timeout from the dependency wait, ends up in the catch block
        // and yields null instead of propagating.
        @Suppress("TooGenericExceptionCaught")
        return try {
            checkNodeDependsOnCorrectNodes(node, compiledGraph)
            // Measured on the monotonic clock. For example, a block that takes 1.5 s is logged at
            // warn level, and one that takes 0.4 s at debug level.
            val (query, duration) = TimeSource.Monotonic.measureTimedValue { block() }

            if (duration > 1.seconds) {
                logger.warn(NodeQueryExecutorClosure(duration, processDescription, node, this))
            } else {
                logger.debug(NodeQueryExecutorClosure2(duration, processDescription, node, this))
            }

            // Success is recorded only after the block returns. A destination is only set to
            // Pending, because its data is written later by the executor.
            nodeTableStateManager.success(declaredNodeReference)
            if (node is DeclaredDestinationNode) {
                destinationStore.updateDestination(node.id, DestinationState.Pending)
            }
            query
        } catch (error: Throwable) {
            // The error is stored as error.toString(), so the state keeps the exception class and
            // message but not the stack; the full error goes to the job run log below.
            nodeTableStateManager.error(declaredNodeReference, error.toString())
            if (node is DeclaredDestinationNode) {
                destinationStore.updateDestination(node.id, DestinationState.Failed)
            }
            jobRunLogger.appendJobRunLog(
                jobRunId,
                "Error $processDescription: ${node.id}, error: $error",
                error,
            )
            // Callers treat null as failure: generateExecutor skips the node's query, and
            // generateMaterializedNodeOutSql throws.
            null
        }
    }

    /**
     * Method, which is checking, that node dependsOn nodes are SUCCESSFULLY processed
     *
     * @param node - Given node
     */
    internal suspend fun checkNodeDependsOnCorrectNodes(node: CompiledNode, compiledGraph: CompiledGraph) {
        logger.debug {
            "Check Node(${jobRunId.display()}, ${flowId.display()}, ${node.nodeReference.display()}) depends on successfully processed nodes"
        }
        // The states are read once. A dependency that has not finished yet is resolved by the
        // per-dependency wait below.
        val nodeTableStates = nodeTableStateManager.readAllStates()

        // A node with no dependsOn entries passes immediately.
        node.dependsOn.forEach { dependsOn ->
            val dependsOnNodeId = dependsOn.referenceId
            // A reference to a node missing from the graph throws IllegalStateException, which the
            // caller records as this node's error.
            val dependsOnNode = compiledGraph.nodeByIdOrNull(dependsOnNodeId)
                ?: error("Referenced node $dependsOnNodeId is not found")
            val dependsOnNodeReference = dependsOnNode.nodeReference

            // If the dependency has no recorded state yet, a fixed fallback value is handed to the
            // wait instead.
            val tableResult = nodeTableStates[dependsOnNodeReference]
                ?: NodeQueryExecutorCheckNodeDependsOnCorrectNodesTableResultClosure3x1

            // When JOB_RUN_WAIT_SOURCE_TIMEOUT elapses, withTimeout throws
            // TimeoutCancellationException, which generateNodeQueryOrRunImpl catches and records
            // as an error on this node.
            val waitedResult = withTimeout(
                GarrovioJobRunTimeouts.JOB_RUN_WAIT_SOURCE_TIMEOUT,
                NodeQueryExecutorCheckNodeDependsOnCorrectNodesClosure3x1(tableResult, nodeTableStateManager, dependsOnNodeReference)
            )
            // Any final state other than TableStateSuccess fails this node as well, so a failed
            // source marks every node that depends on it as failed.
            if (waitedResult !is TableStateSuccess) {
                error("Depends on node with bad state, table state: $waitedResult")
            }
        }
    }

    /**
     * Creates the node's table and then either builds its SQL or, for external-calls nodes,
     * performs the calls right away.
     */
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

            // The query is null for empty editable sources and for external-calls nodes; the
            // NodeQuery still carries the table and its creation and drop SQL.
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
        permissions: Permissions?
    ): TableCreationConfig {
        // Subflow destinations write straight into the subflow's out data source. createOrReplace
        // lets a repeated run overwrite that table.
        val subflowNode = (node as? DeclaredSubflowDestinationNode)?.subflowNode
        return if (subflowNode != null) {
            val subFlowOutDataSource = subflowNode.outDataSource
            tableCreationConfig.copy(
                schemaToUse = subFlowOutDataSource.schemaName,
                catalogToUse = subFlowOutDataSource.catalogName,
                nameToUse = subFlowOutDataSource.tableName,
                createOrReplace = true,
                permissions = tableCreationConfig.permissions ?: permissions,
            )
        } else {
            // External-calls nodes get a real table that is created immediately, because
            // executeExternalCallsNode writes into it during generation. Other nodes keep the view
            // setting and postpone table creation to the executor.
            tableCreationConfig.copy(
                createTableAsView = tableCreationConfig.createTableAsView && node !is DeclaredExternalCallsNode,
                postponeCreationExecution = node !is DeclaredExternalCallsNode,
                permissions = tableCreationConfig.permissions ?: permissions
            )
        }
    }

    /**
     * Returns null when there is nothing to select (an empty editable source) or when the work is
     * already done (external calls); otherwise returns the SQL built by the query manager against
     * the created table.
     */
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

    /**
     * Builds a nested executor for a subflow. An in executor fills the subflow's inputs from the
     * parent graph, then the executors generated from the subflow's own compiled graph run; they
     * are wrapped in that order.
     */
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
            tableReference = nodeQueryManager.getOutTableIdForCompiledNode(node),
            node = node,
            db = connector.db,
            tableCreationConfig = tableCreationConfig,
            tableName = node.outDataSource.tableName
        )

        // A subflow node without a compiled graph cannot be expanded, so it fails with
        // IllegalArgumentException.
        val subflowCompiledGraph = node.subflowCompiledGraph ?: throw IllegalArgumentException("Subflow node ${node.id} has no compiled graph")
        // associateBy keeps the last query for each node id, and the subflow node's own query is
        // removed because it is passed as persistentQuery. For example, queries for A, B, A and S
        // reduce to the second A and B.
        val (inExecutor, inDropSQL) = SQLRuntimeExecutorFactory.constructSQLRuntimeExecutor(
            nodeQueryManager = nodeQueryManager,
            persistentQuery = persistentQuery,
            previousQueries = queries.associateBy { it.node.id }.filterKeys { it != node.id }.values.toList(),
            compiledGraph = compiledGraph,
            connector = connector,
            systemTablesAsViews = systemTablesAsViews,
            tableCreationConfig = tableCreationConfig
        )

        // The parent's drops are seeded as prevDropSQL, so a failure inside the subflow also drops
        // the in tables and the out table. Earlier batches of the subflow are still executed even
        // though appendSQL does nothing.
        val (subflowExecutors, systemTableDrops) = generateExecutorList(
            compiledGraph = subflowCompiledGraph,
            connector = connector,
            containsViews = systemTablesAsViews,
            tableCreationConfig = tableCreationConfig,
            prevDropSQL = inDropSQL + createdTable.dropSql,
            appendSQL = {},
        )

        // When systemTablesAsViews is true, generateExecutorList returns no system drops, so here
        // the in and out drops are the only ones listed.
        val dropSQL = inDropSQL + systemTableDrops + createdTable.dropSql
        return RuntimeExecutorCreated(
            executor = SubflowRuntimeExecutor(listOf(inExecutor) + subflowExecutors),
            internalDropSQL = dropSQL,
            destinationDropSQL = listOf()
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
        // The subflow case is tested first, so a node that matches both branches takes the subflow
        // path.
        return when (node) {
            is DeclaredSubflowNode -> {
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

            is DeclaredMaterializedNode -> {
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
                // This is the same deduplication as in toSubflowRuntimeExecutor: the last query
                // per node id wins, and the root node's own entry is excluded.
                val previousQueries = queries
                    .associateBy { it.node.id }
                    .filterKeys { it != node.id }
                    .values
                    .toList()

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

    /**
     * Entry point for a whole run. The caller's dropSQL seeds the cleanup list, and appendSQL
     * receives each executed batch before it runs.
     */
    suspend fun generateRuntimeExecutorList(
        compiledGraph: CompiledGraph,
        connector: Connector,
        tableCreationConfig: TableCreationConfig,
        dropSQL: List<String>,
        appendSQL: suspend (queries: List<RuntimeExecutor>) -> Unit = { _ -> }
    ): ExecutorList {
        // check nodes for errors
        if(jobRunErrorHandler.checkErrors(compiledGraph)) {
            // With errors in the graph, no tables are created and no executors are built; the
            // given drops are returned unchanged together with the error text.
            return ExecutorList(
                listOf(), dropSQL, listOf(),
                error = "Nodes have errors: ${compiledGraph.highlighters.errorMessages}"
            )
        }

        // True when any destination is a database destination whose type is VIEW. The flag is
        // passed on as the view setting for system tables, and when it is set the system drops are
        // not returned for cleanup.
        val containsViews = compiledGraph.allNodes.asSequence()
            .filterIsInstance<DeclaredDestinationNode>()
            .any { it is DeclaredDatabaseDestinationNode && it.dataSource.type == TableType.VIEW }

        return generateExecutorList(
            compiledGraph = compiledGraph,
            connector = connector,
            containsViews = containsViews,
            tableCreationConfig = tableCreationConfig,
            prevDropSQL = dropSQL,
            appendSQL = appendSQL
        )
    }

    /**
     * Builds the executors for every separate execution of the compiled graph. All but the last
     * separate execution are appended and run right away; the executors of the last one are returned.
     * On failure the collected drop statements are run against the connector before rethrowing.
     */
    suspend fun generateExecutorList(
        compiledGraph: CompiledGraph,
        connector: Connector,
        containsViews: Boolean,
        tableCreationConfig: TableCreationConfig,
        prevDropSQL: List<String>,
        appendSQL: suspend (List<RuntimeExecutor>) -> Unit
    ): ExecutorList {
        // Threads come in reversed topological order of their root nodes, and batching keeps that
        // order.
        val materializationThreads = toMaterializationThreadList(compiledGraph)
        val separateExecutions = materializationThreads.separateExecutions()

        // Stays empty when the graph has no persistent nodes, since then there are no batches.
        var finalElement: List<RuntimeExecutor> = listOf()
        // Shared with every generateExecutor call and appended to in place, so the catch block
        // below sees every table created so far plus prevDropSQL.
        val systemDropSQL: MutableList<String> = prevDropSQL.toMutableList()
        val destinationDropSQL: MutableList<String> = mutableListOf()

        try {
            // Each separate execution should be processed separately
            separateExecutions.forEachIndexed { index, (threadsForSeparateExecution) ->
                val executors: MutableList<RuntimeExecutor> = mutableListOf()
                threadsForSeparateExecution.forEach { (node, prevNodesList) ->
                    val executor = generateExecutor(
                        prevNodesList,
                        node,
                        containsViews,
                        tableCreationConfig,
                        compiledGraph,
                        connector,
                        systemDropSQL,
                        destinationDropSQL
                    )

                    // External-calls roots yield no executor because their work already ran during
                    // generation.
                    if (executor != null) executors.add(executor)
                }

                // A timezone statement is put in front of each batch, so every executed batch
                // starts with the flow's timezone.
                val executorsWithTimeZone = executors.setTimezone(compiledGraph.flowSettings, connector)
                // With three batches, batches 0 and 1 are appended and executed here, in order,
                // before the next batch's nodes are generated, and only batch 2 is returned. A
                // batch that starts with an external-calls thread is therefore generated only
                // after all earlier batches have run.
                if (index == separateExecutions.lastIndex) {
                    finalElement = executorsWithTimeZone
                } else {
                    appendSQL(executorsWithTimeZone)
                    DBRuntimeExecutor.jobRunExecuteExecutors(connector, executorsWithTimeZone)
                }
            }
        } catch (t: Throwable) {
            logger.catching(t)

            // Both system and destination tables created so far are dropped before the original
            // error is rethrown.
            DBRuntimeExecutor.cleanupExternalSystemTable(connector, (systemDropSQL + destinationDropSQL))

            throw t
        }

        // When views are present, the system tables are left in place: the returned cleanup list
        // is empty.
        val cleanUpDropStatements = if (!containsViews) systemDropSQL else emptyList()

        return ExecutorList(finalElement, cleanUpDropStatements, destinationDropSQL)
    }


    /**
     * Processes one thread in order, from the first exclusive parent to the root, and returns the
     * root's executor. Drop statements are appended to the two shared lists as a side effect.
     */
    private suspend fun generateExecutor(
        prevNodesList: List<CompiledNode>,
        node: CompiledNode,
        containsViews: Boolean,
        tableCreationConfig: TableCreationConfig,
        compiledGraph: CompiledGraph,
        connector: Connector,
        systemDropSQL: MutableList<String>,
        destinationDropSQL: MutableList<String>
    ): RuntimeExecutor? {
        val queries = mutableListOf<NodeQuery>()
        prevNodesList.forEachIndexed { j, prevNode ->
            val isExternalCalls = prevNode is DeclaredExternalCallsNode
            if (isExternalCalls) {
                // Only checked when JVM assertions are enabled; otherwise an external-calls node
                // later in the thread is processed without complaint.
                assert(j == 0) { "DeclaredExternalCallsNode should be processed first in its thread" }
            }

            val isExternalCallsSource = node is DeclaredExternalCallsNode
            val isEmptyEditableSource = (node as? DeclaredEditableSourceNode)?.isEmpty() == true
            // The root node itself, external calls and empty editable sources get persistent tables
            val persistentNode = prevNode == node || isExternalCallsSource || isExternalCalls || isEmptyEditableSource
            val nodeTableCreationConfig = node.createConfig(persistentNode, containsViews, tableCreationConfig)
            val query = generateNodeQueryOrRun(
                compiledGraph,
                prevNode,
                connector,
                nodeTableCreationConfig
            )
            // Tables of non-root nodes are system tables; the root's drops come back from
            // toSQLRuntimeExecutor instead.
            if (prevNode != node) {
                systemDropSQL.addAll(query?.tableDropSQL ?: emptyList())
            }
            // Failed nodes contribute no query; if the root itself failed, the lookup below
            // throws.
            query?.let { queries.add(it) }
        }

        if (node is DeclaredExternalCallsNode) return null

        // The IllegalStateException reaches generateExecutorList, which drops every table created
        // so far.
        val persistentQuery = queries.find { it.node.id == node.id } ?: error("No generated SQL for root node: ${node.id}")

        // The internal drops join the system cleanup list, while destination table drops are kept
        // separately.
        val (executor, internalDropSQL, destinationTableDropSQL) =
            toSQLRuntimeExecutor(node, persistentQuery, queries, compiledGraph, connector, containsViews, tableCreationConfig)
        systemDropSQL.addAll(internalDropSQL)
        destinationDropSQL.addAll(destinationTableDropSQL)
        return executor
    }

    /**
     * Splits the graph into materialization threads: each thread holds a persistent node
     * and the nodes leading to it, in topological order.
     */
    private suspend fun toMaterializationThreadList(graph: CompiledGraph): List<MaterializationThread> {
        // Cut points are forks shared by several persistent nodes, tables read by external calls,
        // and empty editable sources; each cut point starts its own thread.
        val directedGraph = graph.asDirectedGraph()
        // Only follow-up nodes are roots of the depth-first walks below.
        val persistentNodes = graph.allNodes.asSequence().filterIsInstance<DeclaredFollowUpNode>().toList()
        val externalAPINodes = graph.allNodes.asSequence().filterIsInstance<DeclaredExternalCallsNode>()
        val incoming = directedGraph.getIncoming()
        val nodeAppearanceInDestination = countNodeAppearanceInDestination(graph.allNodes, persistentNodes, directedGraph)

        val compiledNodesId = directedGraph.nodes.map { it.id }

        // forks that have more than one incoming edge and appear in the destination of more than one persistent node
        val forksToMaterialize =
            compiledNodesId.filter { nodeId ->
                incoming[nodeId].orEmpty().size > 1 &&
                    (nodeAppearanceInDestination[nodeId] ?: 0) > 1
            }

        // The ids of tables referenced by dependsOnTable of external-calls nodes that are also
        // follow-up nodes.
        val externalAPIParents =
            compiledNodesId.filter { id ->
                externalAPINodes.any { it is DeclaredFollowUpNode && it.dependsOnTable.referenceId == id }
            }

        val emptyEditableSourceNodes =
            graph.allNodes
                .asSequence()
                .filterIsInstance<DeclaredEditableSourceNode>()
                .toList()
                .filter { it.isEmpty() }
                .map { it.id }

        // The lists may overlap; the combined list is only used for membership tests.
        val intermediateMaterialization = forksToMaterialize + externalAPIParents + emptyEditableSourceNodes

        // processed is shared across all persistent nodes and is never cleared here, unlike in
        // countNodeAppearanceInDestination.
        val processed = HashSet<NodeId>()
        val subtreeMaps = mutableListOf<Map<NodeId, ArrayDeque<NodeId>>>()

        for (dest in persistentNodes) {
            val graphSubtrees: MutableMap<NodeId, ArrayDeque<NodeId>> = linkedMapOf()
            (directedGraph as IBranchedDirectedGraph<CompiledNode>).dfs(
                dest to dest.id,
                processed,
                { n, s -> if (n.id in intermediateMaterialization) n.id else s },
                { },
                { n, s -> graphSubtrees.getOrPut(s) { ArrayDeque() }.add(n.id) },
            )
            subtreeMaps.add(graphSubtrees)
        }
        // If the same key appears in several maps, the later map's deque wins.
        val persistentNodeIdWithPreviousNodeIdsListMap = subtreeMaps.flatMap { it.toList() }.toMap()

        // Keeps only the ids that key a subtree, in reversed topological order, and this becomes
        // the thread order.
        val sortedPersistentNodeIdWithPreviousNodeIdsList =
            directedGraph
                .topologicalSortReversed()
                .mapNotNull { n ->
                    persistentNodeIdWithPreviousNodeIdsListMap[n.id]?.let { l -> n.id to l }
                }

        return sortedPersistentNodeIdWithPreviousNodeIdsList.map { (persistentNodeId, persistentWithPreviousIds) ->
            val nodes = persistentWithPreviousIds.asReversed().map { graph.nodeById(it) }
            val previousWithPersistentNodes = mutableListOf<CompiledNode>()
            for (node in nodes) {
                val nodeToAdd =
                    if (node.hasErrors) {
                        jobRunErrorHandler.handleNodeError(node, graph)
                    } else {
                        node
                    }
                nodeToAdd?.let {
                    previousWithPersistentNodes.add(it)
                }
            }
            val persistentNode = graph.nodeById(persistentNodeId)
            MaterializationThread(persistentNode, previousWithPersistentNodes)
        }
    }


    /**
     * Maps each node id to the nodes that have an outgoing edge to it. An edge to a node outside
     * the graph's node set throws IllegalArgumentException.
     */
    private fun IDirectedGraph<CompiledNode>.getIncoming(): Map<NodeId, Collection<CompiledNode>> {
        val incomingMap = nodes.associate { it.id to mutableListOf<CompiledNode>() }
        nodes.forEach { n ->
            val outgoing = outgoing(n)
            outgoing.forEach { target ->
                val declaredNodes =
                    incomingMap[target.id] ?: throw IllegalArgumentException("No input declared nodes for ${target.id}")
                declaredNodes.add(n)
            }
        }
        return incomingMap
    }

    private fun countNodeAppearanceInDestination(
        allNodes: Collection<CompiledNode>,
        allPersistentNodes: Collection<CompiledNode>,
        directedGraph: IDirectedGraph<CompiledNode>
    ): Map<NodeId, Int> {
        val processed: MutableSet<CompiledNode> = hashSetOf()
        // Every node starts at 0, so nodes that no persistent node reaches keep a count of 0.
        val nodeAppearanceInDestination = allNodes.associateTo(LinkedHashMap()) { it.id to 0 }

        allPersistentNodes.forEach { dest ->
            dfs(
                directedGraph,
                dest to null,
                processed,
                NodeQueryExecutorCountNodeAppearanceInDestinationClosure1x1(nodeAppearanceInDestination),
                {},
                NodeQueryExecutorCountNodeAppearanceInDestinationClosure1x3
            )

            // Clearing processed after each walk means a node reachable from two persistent nodes
            // is visited once per walk. For example, a node under D1 and D2 can end with a count
            // of 2.
            processed.clear()
        }

        return nodeAppearanceInDestination
    }

    /**
     * exclusiveParents includes nodeToMaterialize itself, as the last element when nothing in the
     * thread is dropped for errors.
     */
    private data class MaterializationThread(
        val nodeToMaterialize: CompiledNode,
        val exclusiveParents: List<CompiledNode>
    )

    private data class ThreadsForSeparateExecution(
        val threads: List<MaterializationThread>,
    )

    /**
     * In the ordered list of all threads we separate them in different batches: each batch starts with the next
     * thread and contains the following threads up to the next thread with an external call node among its
     * exclusive parents, excluded.
     */
    private fun List<MaterializationThread>.separateExecutions(): List<ThreadsForSeparateExecution> {
        val threadsToProcess =
            toMutableList()
        val separateExecutions = mutableListOf<ThreadsForSeparateExecution>()
        while (threadsToProcess.isNotEmpty()) {
            val firstOrExternal = listOf(threadsToProcess.removeFirst())
            val beforeNextExternalNode = threadsToProcess.takeWhile { thread ->
                thread.exclusiveParents.all { it !is DeclaredExternalCallsNode }
            }
            separateExecutions.add(ThreadsForSeparateExecution(firstOrExternal + beforeNextExternalNode))
            threadsToProcess.removeAll(beforeNextExternalNode)
        }
        return separateExecutions
    }

    private fun List<RuntimeExecutor>.setTimezone(
        flowSettings: FlowSettings,
        connector: Connector
    ): List<RuntimeExecutor> {
        // Databases for which setTimezoneQuery returns null get the list back unchanged.
        val timezone = flowSettings.dateTime().timeZone
        val setTimezoneStatement = connector.db.setTimezoneQuery(timezone)?.let {
            SQLRuntimeItem(
                it,
                "Setting timezone to $timezone"
            )
        }
        return if (setTimezoneStatement != null) {
            listOf(
                SQLRuntimeExecutor(
                    listOf(
                        setTimezoneStatement
                    )
                )
            ) + this
        } else this
    }
}
