/*
 * Runs a compiled flow's SQL on an external database connection and keeps the job-run state,
 * destination states and SQL log up to date. executeSqlTask sorts the graph's nodes by kind and
 * registers the destinations. It then builds one ordered list of runtime executors: drops of
 * previous tables, imports and artefacts, node SQL, and drops of system tables. DBRuntimeExecutor
 * runs that list, and local file destinations are exported afterwards. A flow with external calls
 * nodes runs its imports and artefacts earlier, before node SQL is generated, and prepares the
 * environment at that point instead. Any throwable starts a best-effort drop of every collected
 * drop statement and marks database destinations as failed.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.graph.declared.nodes.provider.ArtefactProvider
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.db.generateArtefactCreationSql
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.Json

/**
 * Holds the collaborators for a single job run, identified by jobRunId and flowId, so every state
 * change, log line and destination update goes to that run.
 */
class ExternalJobRunExecutor(
    private val jobRunId: JobRunId,
    private val flowId: FlowId,
    private val nodeQueryManager: RuntimeNodeQueryManager,
    private val jobRunTableManager: JobRunTableManager,
    private val nodeTableStateManager: NodeTableStateManager,
    private val jobRunLogger: JobRunLogRepository,
    private val jobRunStatesManager: JobRunStatesManager,
    private val nodeQueryExecutor: NodeQueryExecutor,
    private val destinationStore: DestinationStore,
    private val runtimeExporter: RuntimeExporter,
    private val serializer: Json,
    private val graphDeclaration: GraphDeclaration,
) {
    suspend fun executeSqlTask(
        compiledGraph: CompiledGraph,
        connector: Connector,
        importSQL: SQLWithDrop,
        viewsToCleanUp: List<DBUnitPath>,
        tableCreationConfig: TableCreationConfig
    ) {
        // The run enters Exporting before any node is inspected or any SQL is built, so failures
        // in the following steps are reported for a run that is already exporting.
        jobRunStatesManager.setJobRunState(JobRunState.Exporting)

        val chartDestList = compiledGraph.allNodes.filterIsInstance<DeclaredChartNode>()
        val databaseDestList = compiledGraph.allNodes.filterIsInstance<DeclaredDatabaseDestinationNode>()
        val materializedList = compiledGraph.allNodes.filterIsInstance<DeclaredMaterializedNode>()
        val localFileDestList = compiledGraph.allNodes.filterIsInstance<DeclaredFileDestinationNode>()
        val artefactProvidingNodes = compiledGraph.allNodes.filterIsInstance<ArtefactProvider>()

        // Chooses between the two execution paths: true runs imports and artefacts before SQL
        // generation, false runs everything in the final executor list.
        val hasExternalCalls = compiledGraph.allNodes.any { it is DeclaredExternalCallsNode }

        // Registers the destination lists up front; the later per-destination updates refer to
        // these entries by node id.
        destinationStore.updateDestinations(
            chartDestList,
            databaseDestList,
            materializedList,
            localFileDestList
        )

        val (artefactSql, inserts, artefactDropSQL) = generateArtefactCreationSql(
            nodeQueryManager, jobRunTableManager, artefactProvidingNodes, connector.db, tableCreationConfig
        )
        // Starts as a mutable copy because buildFlowRuntimeExecutorList appends system table and
        // destination drops to it; the catch block then drops everything collected up to the point
        // of failure.
        val allDropSQL = (importSQL.dropSQL + artefactDropSQL).toMutableList()

        val externalLocation = compiledGraph.executionLocation

        try {
            val importsAndArtefacts = buildImportsAndArtefactsExecutor(
                tableCreationConfig,
                connector,
                artefactSql,
                inserts,
                importSQL
            )

            val dropPreviousRunTables = generateDropPreviousTables(viewsToCleanUp, connector)

            val flowWithExternalAPICalls = hasExternalCalls

            // The trailing lambda is the environment preparation run inside a Transaction; on the
            // external calls path it is used when imports and artefacts execute early.
            val runtimeExecutorList = buildFlowRuntimeExecutorList(
                connector,
                importsAndArtefacts,
                flowWithExternalAPICalls,
                compiledGraph,
                tableCreationConfig,
                dropPreviousRunTables,
                allDropSQL,
                databaseDestList,
            ) {
                DBRuntimeExecutor.prepareEnvironment(
                    this,
                    connector,
                    databaseDestList,
                    externalLocation
                )
            }

            // Only database and chart destinations are marked Succeed after the run; materialized
            // and file destinations are not updated here.
            val externalDestinations = databaseDestList + chartDestList
            val finalState = executeExternalExecutors(
                connector,
                runtimeExecutorList,
                externalDestinations,
                localFileDestList
            ) {
                // On the external calls path the environment was already prepared in
                // buildFlowRuntimeExecutorList, so this guard keeps it from being prepared a
                // second time.
                if (!flowWithExternalAPICalls) {
                    // with external API calls the environment was already prepared together with the imports
                    DBRuntimeExecutor.prepareEnvironment(
                        this,
                        connector,
                        databaseDestList,
                        externalLocation
                    )
                }
            }

            // finalState is FinishedOk or FinishedError, depending only on the local file export
            // result.
            jobRunStatesManager.setFinalJobRunState(finalState)
        } catch (t: Throwable) {
            // Cleanup is nested in its own try so a failing drop is logged and the original
            // throwable is still reported by handleSQLExecutionException; only Exception is caught
            // here, not Error.
            try {
                DBRuntimeExecutor.cleanupExternalSystemTable(connector, allDropSQL)
            } catch (e: Exception) {
                logger.error {
                    "Error while cleanup: ${e.message}"
                }
            }
            // Passes only the database destinations, so chart destinations are never marked
            // Failed.
            handleSQLExecutionException(t, databaseDestList)
        }
    }

    /**
     * Orders the items as schema creation, artefact creation, inserts, then import SQL, so that
     * tables exist before rows are written into them.
     */
    private fun buildImportsAndArtefactsExecutor(
        tableCreationConfig: TableCreationConfig,
        connector: Connector,
        artefactSql: List<SQLRuntimeItem>,
        inserts: List<SQLRuntimeItem>,
        importSQL: SQLWithDrop
    ): SQLRuntimeExecutor {
        // An empty or null catalog becomes "", and catalog "c" becomes "c.", which is prefixed to
        // the schema name.
        val catalog =
            tableCreationConfig.catalogToUse.takeIf { !it.isNullOrEmpty() }?.let { "${it}." }.orEmpty()

        // With catalog "c" and schema "s" this quotes "c.s"; when schemaToUse is null or empty the
        // result is "", and a catalog alone is ignored.
        val schema =
            tableCreationConfig.schemaToUse.takeIf { !it.isNullOrEmpty() }
                ?.let { connector.db.identifierManager.quoteIfPossible("$catalog${it}") }.orEmpty()

        // An empty schema string means no CREATE SCHEMA item at all.
        val createSchemas = if (schema.isEmpty()) emptyList() else listOf(
            SQLRuntimeItem(
                "CREATE SCHEMA IF NOT EXISTS ${connector.db.identifierManager.quoteTokenIfPossible(schema)}",
                "Creating schema $schema"
            )
        )

        return SQLRuntimeExecutor(
            createSchemas
                    + artefactSql
                    + inserts
                    + importSQL.sql
        )
    }

    /**
     * Turns each path into one DROP statement; empty input gives an executor with no items.
     */
    private fun generateDropPreviousTables(
        viewsToCleanUp: List<DBUnitPath>,
        connector: Connector
    ): SQLRuntimeExecutor {
        val list = viewsToCleanUp.map {
            val dropSQL = buildString {
                append("DROP ")
                append(it.type)
                append(" ")

                // The dialect flag supportsIfNotExists gates the IF EXISTS clause, and
                // supportsCascade gates CASCADE; for a VIEW with both flags set the result is
                // "DROP VIEW IF EXISTS <path> CASCADE".
                if (connector.db.dialect.supportsIfNotExists) {
                    append("IF EXISTS ")
                }
                append(it.quotedPath(connector.db))
                if (connector.db.dialect.supportsCascade) {
                    append(" CASCADE")
                }
            }
            SQLRuntimeItem(
                dropSQL,
                "Dropping system ${it.type} ${it.quotedPath(connector.db)}",
            )
        }
        return SQLRuntimeExecutor(list)
    }

    /**
     * Builds the list in the order it must run: previous-run drops first, then imports and
     * artefacts (non-external path only), then node executors, then system table drops. It also
     * updates the state, the log and the destinations along the way.
     */
    private suspend fun buildFlowRuntimeExecutorList(
        connector: Connector,
        importsAndArtefacts: SQLRuntimeExecutor,
        flowWithExternalAPICalls: Boolean,
        compiledGraph: CompiledGraph,
        tableCreationConfig: TableCreationConfig,
        dropPreviousRunTables: SQLRuntimeExecutor?,
        allDropSQL: MutableList<String>,
        databaseDestList: Collection<DeclaredDatabaseDestinationNode>,
        prepareEnvironment: Transaction.() -> Unit
    ): List<RuntimeExecutor> {
        val runtimeExecutorList = mutableListOf<RuntimeExecutor>()

        if (dropPreviousRunTables != null) {
            runtimeExecutorList.add(dropPreviousRunTables)
        }

        if (!flowWithExternalAPICalls) {
            runtimeExecutorList.add(importsAndArtefacts)
        } else {
            // The running state receives the import and artefact log lines here because those
            // statements run immediately below.
            jobRunStatesManager.runningExternalJobRunState(importsAndArtefacts.logStringList)

            // imports and artefacts run right away, before the node SQL is generated
            DBRuntimeExecutor.jobRunExecuteImportsAndArtefacts(
                connector,
                prepareEnvironment,
                importsAndArtefacts)
        }

        jobRunStatesManager.setJobRunState(JobRunState.GeneratingSQL)

        val executors = nodeQueryExecutor.generateRuntimeExecutorList(
            compiledGraph,
            connector,
            tableCreationConfig,
            allDropSQL
        ) { generated ->
            jobRunLogger.appendJobRunSqlList(
                jobRunId,
                generated.flatMap { it.logStringList }
            )
        }
        // A generation error is turned into an exception, which reaches executeSqlTask's catch and
        // triggers cleanup and failure handling.
        executors.error?.let { error ->
            throw IllegalStateException(error)
        }
        runtimeExecutorList.addAll(executors.executors)
        // System table drops form the last executor, so they run after all node SQL; they also go
        // into allDropSQL so a failure before that point still drops them.
        runtimeExecutorList += SQLRuntimeExecutor(executors.systemTableDrop.map {
            SQLRuntimeItem(
                it,
                "Dropping recently created system table"
            )
        })
        allDropSQL.addAll(executors.systemTableDrop)
        allDropSQL.addAll(executors.destinationDropSQL)

        // On the non-external path the running state is set only after SQL generation has
        // succeeded, and it carries no log lines.
        if (!flowWithExternalAPICalls) {
            jobRunStatesManager.runningExternalJobRunState()
        }

        // All database destinations are marked InProgress in memory, then persisted with a single
        // saveDestinations call.
        databaseDestList.forEach { destinationNode ->
            destinationStore.updateDestination(
                destinationNode.id,
                DestinationState.InProgress,
                null,
                false
            )
        }
        destinationStore.saveDestinations()

        jobRunLogger.appendJobRunSqlList(
            jobRunId,
            runtimeExecutorList.flatMap { it.logStringList }
        )

        return runtimeExecutorList
    }

    /**
     * If jobRunExternalSqlTask throws, no destination is marked Succeed and local files are not
     * exported; the exception propagates to executeSqlTask.
     */
    private suspend fun executeExternalExecutors(
        connector: Connector,
        runtimeExecutorList: List<RuntimeExecutor>,
        externalDestinations: Collection<DeclaredDestinationNode>,
        localFileDestList: List<DeclaredFileDestinationNode>,
        prepareEnvironment: Transaction.() -> Unit
    ): JobRunState {
        DBRuntimeExecutor.jobRunExternalSqlTask(
            connector,
            graphDeclaration,
            serializer,
            prepareEnvironment,
            runtimeExecutorList,
            jobRunLogger,
            jobRunId,
            flowId,
        )

        externalDestinations.forEach {
            destinationStore.updateDestination(
                it.id,
                DestinationState.Succeed,
                null,
                false
            )
        }
        destinationStore.saveDestinations()

        // Only DeclaredLocalFileDestinationNode entries are exported; other file destination types
        // in the list are filtered out here.
        val allOk = DBRuntimeExecutor.jobRunExportLocalFileDestinations(
            connector,
            localFileDestList.filterIsInstance<DeclaredLocalFileDestinationNode>(),
            runtimeExporter,
            nodeTableStateManager,
        )

        return if (allOk) {
            JobRunState.FinishedOk
        } else {
            JobRunState.FinishedError
        }
    }

    /**
     * Marks each given destination Failed, saves once, then ends the run with an error message
     * built from the throwable.
     */
    private suspend fun handleSQLExecutionException(
        t: Throwable,
        materializationDest: Collection<DeclaredDestinationNode>
    ) {
        materializationDest.forEach {
            destinationStore.updateDestination(
                it.id,
                DestinationState.Failed,
                null,
                false
            )
        }
        destinationStore.saveDestinations()

        // For a SQLExecutionException with description "creating table" the suffix is " while
        // creating table" followed by a newline and the SQL; any other throwable adds nothing.
        val additionalInfo = when (t) {
            is SQLExecutionException -> " while ${t.description}\n${t.sql}"
            else -> ""
        }

        jobRunStatesManager.finishJobRunStateWithError(
            t,
            "Error while execution (${jobRunId.display()}) $additionalInfo"
        )
    }

    /**
     * The logger is used only to report failures during the cleanup drop.
     */
    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
