/*
 * Coordinates one job run from start to finish. start compiles and checks the graph, records a run
 * plan, loads API payload values into editable-source memory, and then queues a start closure on
 * the run's own task queue. The external path imports local files into the target database and
 * recompiles the graph if that import produced SQL. It then checks node errors and queues the SQL
 * execution, followed by a local cache reinitialization. The table readers compile the graph again
 * on each call, so they never depend on the graph used by start.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.common.tools.JacksonStringBuilder
import ai.garrovio.backend.common.tools.TaskQueue
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.api.job.PageInfo
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.GarrovioJobRunTimeouts
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.flow.Flow

import org.jetbrains.annotations.TestOnly

/**
 * Holds the collaborators for a single run. The identity fields below are read from the descriptor
 * once, when the object is built.
 */
class JobRunInstance(
    jobRunDescriptor: JobRunDescriptor,
    val lifetime: Lifetime,
    internal val externalCallsProcessor: RuntimeExternalCallsProcessor,
    private val connectorProvider: ConnectorProvider,
    internal val jobRunTableManager: JobRunTableManager,
    private val runtimeDataImporter: RuntimeDataImporter,
    private val jobRunLogger: JobRunLogRepository,
    private val runtimeTableLoader: RuntimeTableLoader,
    internal val jobRunStatesManager: JobRunStatesManager,
    private val jobRunCompiler: JobRunCompiler,
    private val graphCompiler: GraphCompiler,
    internal val nodeQueryExecutor: NodeQueryExecutor,
    private val jobRunErrorHandler: JobRunErrorHandler,
    private val externalJobRunExecutor: ExternalJobRunExecutor,
    internal val localJobRunExecutor: LocalJobRunExecutor,
    private val runtimeTemporaryMemoryProvider: RuntimeTemporaryMemoryProvider,
) {

    val permissions = jobRunDescriptor.permissions
    val jobRunId = jobRunDescriptor.id
    val flowJobId = jobRunDescriptor.flowJobId
    private val flowName = jobRunDescriptor.flowName
    private val payload = jobRunDescriptor.apiPayload

    /**
     * Both the start closure and the SQL task go through this queue. It is named after the run id,
     * bound to the instance lifetime and limited by the job run timeout.
     */
    internal val tasks = TaskQueue(
        lifetime = lifetime,
        name = "TaskQueue(${jobRunId.display()})",
        timeout = GarrovioJobRunTimeouts.JOB_RUN_TIMEOUT
    )

    /**
     * Stays null until start gets past compilation. If compileAndCheck returns null, it keeps its
     * previous value.
     */
    var runPlan: List<JobRunPlanInfo>? = null
        private set

    internal companion object {
        internal val logger: KLogger = KotlinLogging.logger {}
    }

    suspend fun start(
        viewsToCleanUp: List<DBUnitPath> = emptyList(),
        deleteOnCompletion: Boolean
    ) {
        // A null result ends start at once: no run plan is built, no payload is loaded and nothing
        // is queued.
        val compiledGraph = jobRunCompiler.compileAndCheck() ?: return

        if (compiledGraph.hasNoDestinationNodes) {
            logger.info {
                "No destination nodes, run job to fill the dictionaries only"
            }
            // This runs before the run plan is built and before the start closure is queued, so
            // the limit is already set when queued work begins.
            externalCallsProcessor.setDesignTimeLimit(GarrovioConfig.sampling.defaultSampleSize)
        }

        runPlan = jobRunStatesManager.buildRunPlan(compiledGraph)

        // Must run before the enqueue below, so the payload memory is filled before the start
        // closure can run.
        setupPayload(compiledGraph)

        tasks.enqueue(
            "Start JobRun($jobRunId) for $flowName",
            JobRunInstanceStartClosure3(compiledGraph, this, viewsToCleanUp, deleteOnCompletion)
        )
    }

    /**
     * Does nothing without a payload. Each editable source node looks up its payload entry by
     * declaration name, and a found value is stored as a single row with a single cell. Nodes with
     * no entry are left untouched.
     */
    private fun setupPayload(compiledGraph: CompiledGraph) {
        if (payload == null) {
            return
        }
        val payloadIncomingData = compiledGraph.allNodes.filterIsInstance<DeclaredEditableSourceNode>()
        for (node in payloadIncomingData) {
            val data = payload.payloadToProcess[node.declaration.name]
            if (data != null) {
                runtimeTemporaryMemoryProvider.setTemporaryEditableSourceNodeMemory(node.id, listOf(listOf(data)))
            }
        }
    }

    /**
     * The connector's database is prepared before any import, and the table config is built from
     * that connector's system catalog and schema.
     */
    internal suspend fun startExternalJobRun(
        externalDBConnection: Connection,
        compiledGraph: CompiledGraph,
        viewsToCleanUp: List<DBUnitPath>
    ) {
        val connector = connectorProvider.getConnectorById(externalDBConnection.connectorId)
        connector.db.prepareToExternalExecution()

        val meta = connector.connectorMeta
        // The pair's first value becomes the catalog and its second value becomes the schema.
        val systemSchemas = meta.systemSchema()
        val tableCreationConfig = TableCreationConfig(
            catalogToUse = systemSchemas.first,
            schemaToUse = systemSchemas.second,
            connectorId = meta.connectorId,
            generateCreationSql = true,
            permissions = permissions
        )
        // This same config object is used both for the import and for the queued SQL task.
        val runtimeDataConfig = tableCreationConfig

        val dataImportSQL = runtimeDataImporter.importLocalFilesToExternalDB(
            db = connector.db,
            compiledGraph = compiledGraph,
            tableCreationConfig = runtimeDataConfig
        )

        // graph should be recompiled!!!
        val graphForExternalRun = if (dataImportSQL.sql.isNotEmpty()) {
            // The fresh graph does not go through compileAndCheck. Its errors are only seen later,
            // in runJobRunIfNoErrors.
            graphCompiler.compile()
        } else {
            compiledGraph
        }

        enqueueGraphWithMaterializedNode(
            compiledGraph = graphForExternalRun,
            connector = connector,
            importSQL = dataImportSQL,
            viewsToCleanUp = viewsToCleanUp,
            tableCreationConfig = tableCreationConfig
        )
    }

    /**
     * Returns an empty string when compilation fails. Otherwise it returns the import statements,
     * then the log lines of each runtime executor, one per line, with a blank line after each
     * executor's block. The state is set to GeneratingSQL once the import SQL has been written.
     */
    @TestOnly
    suspend fun generateSQL(): String {
        runtimeDataImporter.importTask()

        val compiledGraph = jobRunCompiler.compileAndCheck() ?: return ""

        val tableCreationConfig = TableCreationConfig(
            schemaToUse = "GARROVIO_AI",
            permissions = permissions
        )

        val connector = connectorProvider.designTimeDB

        val importSQL = runtimeDataImporter.importLocalFilesToExternalDB(
            connector.db,
            compiledGraph,
            tableCreationConfig
        )

        val sql = JacksonStringBuilder()
        // No separator is passed, so joinTo puts its default separator between the import
        // statements.
        importSQL.sql.joinTo(sql, transform = JobRunInstanceGenerateSQLSqlBuilderClosure)
        jobRunStatesManager.setJobRunState(JobRunState.GeneratingSQL)

        val runtimeTableList = nodeQueryExecutor
            .generateRuntimeExecutorList(compiledGraph, connector, tableCreationConfig, emptyList())

        for (it in runtimeTableList.executors) {
            it.logStringList.forEach {
                sql.append(it).append('\n')
            }
            sql.append("\n")
        }

        return sql.toString()
    }

    /**
     * Stops when the error check fails, because runJobRunIfNoErrors has already finished the run
     * with an error state.
     */
    private suspend fun enqueueGraphWithMaterializedNode(
        compiledGraph: CompiledGraph,
        connector: Connector,
        importSQL: SQLWithDrop,
        viewsToCleanUp: List<DBUnitPath>,
        tableCreationConfig: TableCreationConfig
    ) {
        val isAnyErrors = runJobRunIfNoErrors(compiledGraph)

        if (isAnyErrors) {
            return
        }

        // go to the error state
        compiledGraph.orderedNodes.forEach {
            // Flagged nodes get a table-state error built from their highlighter dump. The SQL
            // task below is still queued afterwards.
            if (it.hasErrors) {
                val nodeExecutionErrors = compiledGraph.highlighters.dumpByNode(it.id)
                jobRunErrorHandler.generateTableStateError(it, nodeExecutionErrors)
            }
        }

        // A failure in sqlTask is recorded as an error finish instead of escaping the queue. The
        // local cache is reinitialized after both success and a caught failure.
        tasks.enqueue("SQL Task") {
            try {
                sqlTask(compiledGraph, connector, importSQL, viewsToCleanUp, tableCreationConfig)
            } catch (t: Throwable) {
                jobRunStatesManager.finishJobRunStateWithError(
                    t,
                    "Unexpected SQL Task was failed (looks like fail on cleanup): ${t.message}"
                )
            }
            connectorProvider.reinitializeLocalCache()
        }
    }

    /**
     * Returns true when errors exist, after finishing the run with the collected error messages.
     * On false, the state moves to Running before returning.
     */
    private suspend fun runJobRunIfNoErrors(compiledGraph: CompiledGraph): Boolean {
        val isAnyErrors = jobRunErrorHandler.checkErrors(compiledGraph)

        if (!isAnyErrors) {
            jobRunStatesManager.setJobRunState(JobRunState.Running)
            return false
        } else {
            jobRunStatesManager.finishJobRunStateWithError(
                message = "Nodes have errors: ${compiledGraph.highlighters.errorMessages}"
            )
            return isAnyErrors
        }
    }

    private suspend fun sqlTask(
        compiledGraph: CompiledGraph,
        connector: Connector,
        importSQL: SQLWithDrop,
        viewsToCleanUp: List<DBUnitPath>,
        tableCreationConfig: TableCreationConfig
    ) {
        externalJobRunExecutor.executeSqlTask(
            compiledGraph, connector, importSQL, viewsToCleanUp, tableCreationConfig
        )
    }

    /**
     * Flattens the log lines of all executors, in list order, into one list and appends it under
     * the given run id.
     */
    suspend fun appendJobRunSql(jobRunId: JobRunId, runtimeExecutorList: List<RuntimeExecutor>) =
        jobRunLogger.appendJobRunSqlList(jobRunId, runtimeExecutorList.flatMap { it.logStringList })

    fun subscribeStateChange(): Flow<JobRunProgressStateInfo> = jobRunStatesManager.subscribeStateChange()

    /**
     * Compiles the graph on every call. Returns null when the node is not in that graph, and
     * otherwise reads the page from the graph's execution location.
     */
    suspend fun getTablePage(nodeId: NodeId, currentPage: Int, pageSize: Int): PageInfo? {
        val compiledGraph = graphCompiler.compile()
        val node = compiledGraph.nodeByIdOrNull(nodeId) ?: return null

        val databaseDataSource = compiledGraph.executionLocation
        return runtimeTableLoader.getTablePage(databaseDataSource, node, currentPage, pageSize)
    }

    /**
     * Any Exception, including one thrown by compilation, is logged and turned into null. A caller
     * therefore cannot tell a missing node from a failed load.
     */
    suspend fun getTableBlock(nodeId: NodeId, blockRowLimit: Int?, blockColumnLimit: Int?): TableData? {
        try {
            val compiledGraph = graphCompiler.compile()
            val node = compiledGraph.nodeByIdOrNull(nodeId) ?: return null

            val databaseDataSource = compiledGraph.executionLocation
            return runtimeTableLoader.getTableBlock(databaseDataSource, node, blockRowLimit, blockColumnLimit)
        } catch (ex: Exception) {
            logger.warn { "Exception while getting a table block: ${ex.message}" }
            return null
        }
    }
}
