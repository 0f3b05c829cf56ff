/*
 * Turns a flow into a dbt project description. It compiles the flow's graph and picks one
 * connector: the design-time database, or in production mode the single connector shared by every
 * database source and destination node. It then walks the compiled nodes in order and builds each
 * node's SQL through a temporary job run. Each result becomes a dbt model, and source-table
 * references are rewritten as dbt source() calls. toPathItems turns the resulting DbtProjectFile
 * into a tree: dbt_project.yml, empty seeds and snapshots folders, and one folder per schema
 * holding schema.yml and one .sql file per active query.
 */
package ai.garrovio.backend.export

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.backend.common.tools.files.OSFileContent
import ai.garrovio.backend.common.tools.files.OSFolderContent
import ai.garrovio.backend.common.tools.files.OSPathItem
import ai.garrovio.backend.connectors.db.meta.CachedDatabaseMetaFetcher
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTemporaryMemoryProvider
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredSourceNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.base.ContainerNode
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.flow.FlowSettingsImpl
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/**
 * flowManager is internal rather than private because FlowDbtExporterClosure reads it directly
 * from an exporter instance.
 */
class FlowDbtExporter(
    private val connectorProvider: ConnectorProvider,
    private val suspendDatabaseMetaFetcher: SuspendDatabaseMetaFetcher,
    private val enrichmentCompiler: EnrichmentCompiler,
    private val dataImageManager: DataImageManager,
    internal val flowManager: FlowManager,
    private val graphManager: GraphManager,
    private val flowJobsRepository: FlowJobsRepository,
    private val jobRunsRepository: JobRunsRepository,
    private val jobRunTableManager: JobRunTableManager,
    private val jobRunTablesRepository: JobRunTablesRepository,
    private val flowSettingsManager: FlowSettingsManager,
    private val importer: DataImporter,
    private val serializer: Json,
) {
    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Compilation runs before the production-mode check, so an invalid flow is compiled before it
     * is rejected. The compiler receives getGraphDeclarationSync as a blocking callback for any
     * graph declaration it requests by FlowId.
     */
    suspend fun exportedDbtFlow(flowId: FlowId, productionMode: Boolean): DbtProjectFile {
        val flowData = flowManager.flow(flowId)
        val graphDeclaration = flowManager.getGraphDeclaration(flowId)
        val compiledGraphOrig = run {
            // A new CachedDatabaseMetaFetcher is built on each call, so whatever it holds lasts
            // only for this one compile.
            graphManager.compile(
                flowSettingsManager.withExactFlowSettings(flowId),
                CachedDatabaseMetaFetcher(suspendDatabaseMetaFetcher),
                enrichmentCompiler = enrichmentCompiler,
                graph = graphDeclaration,
            ) { getGraphDeclarationSync(it) }
        }
        // Production mode accepts only graphs whose connections are all external. Otherwise an
        // IllegalArgumentException is thrown before any job run is created.
        if (productionMode && !graphDeclaration.allConnectionsAreExternal()) {
            throw IllegalArgumentException("The flow with an empty table, a source or destination with file can't be exported")
        }
        val connector = if (!productionMode) {
            connectorProvider.designTimeDB
        } else {
            // Database source and destination nodes are collected so that getConnector can require
            // them all to share one connector.
            val conection = compiledGraphOrig.allNodes.filterIsInstance<DeclaredDatabaseSourceNode>()
            val destinationConnection = compiledGraphOrig.allNodes.filterIsInstance<DeclaredDatabaseDestinationNode>()
            val connectorId = getConnector(conection, destinationConnection)
            connectorProvider.getConnectorById(connectorId)
        }
        val (queries, sources) = getDbtQueriesAndSources(flowData, compiledGraphOrig, connector)
        // Every query passed in here already has isActive true, because getDbtQueriesAndSources
        // filters out the inactive ones.
        val schema = DbtSchema(
            version = 2,
            models = queries.map { it.dbtModel },
            sources = sources,
            "models",
            queries = queries
        )
        return DbtProjectFile(
            name = flowManager.getFlowName(flowId),
            profile = connector.connectorMeta.name.ifEmpty { "main" },
            models = queries.associate {
                it.name to DbtProjectModel(
                    materialized = DbtMaterialized.TABLE,
                    staging = DbtModelStaging(
                        materialized = DbtMaterialized.TABLE,
                    )
                )
            },
            schemas = mutableListOf(schema)
        )
    }

    /**
     * Creates a temporary job run and imports file-backed sources. It then builds a DbtQuery per
     * compiled node in graph order and collects a dbt source entry per catalog/schema pair, then
     * deletes the job run.
     */
    private suspend fun getDbtQueriesAndSources(
        flowInfo: FlowInfo,
        compiledGraph: CompiledGraph,
        connector: Connector
    ): Pair<List<DbtQuery>, List<DbtSource>> {
        // The cast throws ClassCastException if the settings manager returns a different
        // FlowSettings implementation.
        val flowSettings = flowSettingsManager.withExactFlowSettings(flowInfo.flowId) as FlowSettingsImpl
        // getOrCreate reuses the flow job named "Temp" across exports, while createJobRun makes a
        // new job run on each call.
        val flowJobId = flowJobsRepository.getOrCreate(flowInfo.flowId, "Temp")
        val jobRunId = jobRunsRepository.createJobRun(
            jobRunName = "Temp",
            flowJobId = flowJobId,
            flowVersionId = flowInfo.flowVersionId,
            flowSettings = flowSettings.exactFlowSettings,
            creator = JobRunCreator.MANUAL,
        )
        val sources = mutableMapOf<String, DbtSource>()
        // This declaration is loaded by flow version id, and it is only used for file imports and
        // group lookup; the queries come from compiledGraph.
        val graphDeclaration = flowManager.getGraphDeclaration(flowInfo.flowVersionId)
        graphDeclaration.allNodes.filterIsInstance<SourceNode>().forEach {
            // Only source nodes whose data image is a FileDataImage are imported; every other
            // source node is skipped.
            val dataImage = it.dataImage as? FileDataImage ?: return@forEach
            importer.import(dataImage, flowSettings, false, false)
        }
        // Maps the id of each group input node to its container group. If an input node appears in
        // two groups, toMap keeps the later group.
        val nodesInGroup: Map<NodeId, ContainerNode> = graphDeclaration.nodes.values.filterIsInstance<ContainerNode>()
            .flatMap { group -> group.inputNodes.map { inputNode -> inputNode.nodeId to group } }.toMap()
        val nodeIdToDbtQueryMap = mutableMapOf<NodeId, DbtQuery>()
        val flowExecutor = RuntimeNodeQueryManager(
            jobRunId = jobRunId,
            dataImageManager = dataImageManager,
            jrTableManager = jobRunTableManager,
            databaseMetaFetcher = suspendDatabaseMetaFetcher,
            runtimeTemporaryMemoryProvider = RuntimeTemporaryMemoryProvider(),
            json = serializer,
        )
        // The order matters: a node's dependencies are resolved from nodeIdToDbtQueryMap. That map
        // only holds nodes already processed, so a dependency that comes later throws
        // IllegalArgumentException.
        val allDbtQueries = compiledGraph.orderedNodes.map { nodeDeclaration ->
            val jobRunTableRef = JobRunTableReference(jobRunId, nodeDeclaration.id)
            val jobRunTableLogicalSchema = LogicalTableSchema.fromPreviewFields(nodeDeclaration.previewFields)
            // Each node gets a job run table whose schema comes from the node's preview fields.
            // The table's name and path become the model's table names.
            val runTable = jobRunTablesRepository.createJobRunTable(
                tableReference = jobRunTableRef,
                schema = jobRunTableLogicalSchema,
                tableCreationConfig = TableCreationConfig(),
            ).table
            val flowQuery = flowExecutor.nodeQuery(compiledGraph, nodeDeclaration, runTable, connector)
            // A null query from nodeQuery leaves rawSql empty instead of failing.
            var rawSql = flowQuery?.prepareSQL(connector.db).orEmpty()

            if (flowQuery != null && nodeDeclaration is DeclaredSourceNode) {
                flowQuery.targets.forEach { flowQueryTarget ->
                    val sourceName = flowQueryTarget.dbUnitPath.getLabel()
                    val sourceObj = sources.computeIfAbsent(sourceName) {
                        DbtSource(
                            name = sourceName,
                            database = flowQueryTarget.dbUnitPath.catalog,
                            schema = flowQueryTarget.dbUnitPath.schema,
                        )
                    }

                    // A table is added at most once per source, even when several nodes read it.
                    if (sourceObj.tables.none { it.name == flowQueryTarget.tableName }) {
                        sourceObj.tables.add(DbtSourceTable(name = flowQueryTarget.tableName))
                    }

                    // A plain text replacement: only an exact "FROM " followed by the target's
                    // unchanged-case path is rewritten. For catalog "sales", schema "public" and
                    // table "orders", the result is {{ source('sales_public', 'orders') }}.
                    rawSql =
                        rawSql.replace("FROM ${flowQueryTarget.pathWithCaseUnchanged(connector.db)}", "FROM {{ source('$sourceName', '${flowQueryTarget.tableName}') }}")
                }
                if (nodeDeclaration is DeclaredEditableSourceNode) {
                    // Editable sources get a column list with one quoted COLn per provided field.
                    // Three fields give ("COL0","COL1","COL2").
                    val cols = nodeDeclaration.providedFields.indices.map { "\"COL$it\"" }
                    rawSql += " (${cols.joinToString(",")})"
                }
            }

            val containerNode = nodesInGroup[nodeDeclaration.id]
            // Name precedence: the group's description, then the node's name, then the run table
            // name, with empty strings skipped. A description "Sales total" becomes
            // "Mod_Sales_total".
            val name = (containerNode?.description?.ifEmpty { null }
                ?: nodeDeclaration.declaration.name.ifEmpty { null }
                ?: runTable.tableName).toSqlName()
            val dbtQuery = DbtQuery(
                name = name,
                groupName = containerNode?.id?.id,
                dependencies = nodeDeclaration.dependsOn.map { prevNodeRef -> nodeIdToDbtQueryMap[prevNodeRef.referenceId] ?: throw IllegalArgumentException("Not found DBT Query for ${prevNodeRef.referenceId}") },
                tableName = runTable.tableName,
                fullTableName = runTable.pathWithCaseUnchanged(connector.db),
                columnDeclaration = nodeDeclaration.providedFields.map {
                    DbtModelColumn(
                        name = it.name,
                        description = "TODO: Description",
                        tests = setOf(),
                    )
                },
                columnAlias = runTable.columns.associate { column -> column.physicalName to column.logicalName },
                sql = rawSql
            )
            // Queries are registered before the isActive filter, so an inactive node can still be
            // resolved as a dependency of an active one.
            nodeIdToDbtQueryMap[nodeDeclaration.id] = dbtQuery
            dbtQuery
        }.filter { it.isActive }

        // The temporary job run is deleted once every node has been turned into a query.
        jobRunsRepository.delete(jobRunId)
        return allDbtQueries to sources.values.toList()
    }

    /**
     * Builds the source key from catalog and schema, using "main" for either when it is null.
     */
    private fun DBUnitPath.getLabel(): String {
        val db = this.catalog ?: "main"
        val schema = this.schema ?: "main"
        return "${db}_${schema}"
    }

    private val allowedConnectionTypesForDbt = setOf(ConnectorType.Postgres, ConnectorType.Snowflake)

    /**
     * Only destination connector types are checked against the allowed set. The connector ids of
     * sources and destinations are then merged into one set, which must hold exactly one id.
     * Sources and a destination all on connector A give {A}, and A is returned. A second
     * destination on connector B, or no nodes at all, makes the set size differ from 1, and the
     * call throws.
     */
    private fun getConnector(
        sourceDB: Iterable<DeclaredDatabaseSourceNode>,
        destDb: Iterable<DeclaredDatabaseDestinationNode>
    ): ConnectorId {
        if (destDb.any { it.dataSource.connection.type !in allowedConnectionTypesForDbt }) {
            throw IllegalArgumentException("Dest nodes connection must be ${allowedConnectionTypesForDbt.joinToString(" or ", transform = FlowDbtExporterGetConnectorClosure2x1)}")
        }
        val sources = sourceDB.map { it.externalTable.connection.connectorId }.toSet()
        val dests = destDb.map { it.dataSource.connection.connectorId }.toSet()
        val connections = sources + dests
        if (connections.size != 1) throw IllegalArgumentException("We must have strictly one source connection")
        return connections.first()
    }

    /**
     * Bridges the suspend lookup into a blocking call for the compiler callback. It blocks the
     * calling thread and throws TimeoutCancellationException if the lookup exceeds
     * defaultSubscriptionTimeout.
     */
    internal fun getGraphDeclarationSync(flowId: FlowId): GraphDeclaration {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        return runBlocking {
            withTimeout(timeout) {
                flowManager.getGraphDeclaration(flowId)
            }
        }
    }

}

/**
 * Lays out the project root: empty seeds and snapshots folders, dbt_project.yml written with the
 * root YAML serializer, then one folder per schema named by the schema's name.
 */
fun DbtProjectFile.toPathItems(): List<OSPathItem> {
    return ArrayList<OSPathItem>().apply {
        add(OSFolderContent("seeds", emptyList()))
        add(OSFolderContent("snapshots", emptyList()))
        add(
            OSFileContent(
                "dbt_project.yml",
                ProjectSerializer.yamlRootSerializer.encodeToString(DbtProjectFile.serializer(), this@toPathItems)
            )
        )
        for (schema in schemas) {
            add(OSFolderContent(schema.name, schema.toPathItems()))
        }
    }
}

/**
 * Writes schema.yml with the non-root YAML serializer and one .sql file per active query. It then
 * recurses into child schemas as subfolders.
 */
private fun DbtSchema.toPathItems(): List<OSPathItem> {
    return ArrayList<OSPathItem>().apply {
        add(
            OSFileContent(
                "schema.yml",
                ProjectSerializer.yamlSerializer.encodeToString(DbtSchema.serializer(), this@toPathItems)
            )
        )
        // isActive is filtered again here, so inactive queries never get a .sql file, even when a
        // schema is built elsewhere.
        val activeQueries = queries.filter { it.isActive }
        for (query in activeQueries) {
            add(OSFileContent("${query.name}.sql", query.query))
        }
        for (child in children) {
            add(OSFolderContent(child.name, child.toPathItems()))
        }
    }
}

// Replaces every character that is not a letter, digit or underscore with '_'
internal fun String.toSqlName(): String {
    // isLetterOrDigit accepts any Unicode letter or digit, so non-ASCII letters such as é are kept
    // unchanged.
    val nameSymbols = this.map { if (it.isLetterOrDigit() || it == '_') it else '_' }.toCharArray()
    // The prefix is always added, so the name never starts with a digit. For example, "order-items
    // 2" becomes "Mod_order_items_2".
    return "Mod_${String(nameSymbols)}"
}
