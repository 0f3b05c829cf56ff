/*
 * Builds and runs the preview (design-time) SQL for one node of a compiled data-flow graph.
 * executeNode first waits for the table and physical schema of every upstream node and turns each
 * into a SourceInfo. It wraps that data in a DesignNodeQueryContext and hands it to
 * DesignNodeQueryDispatcher, which calls back into the evaluate* routers here. The routers pick a
 * per-node-kind builder that returns a sequence of insert or raw statements aimed at the node's
 * table, and executeNode runs them in one multi-statement transaction on the design-time database.
 * Database sources and native SQL do their own I/O instead, and schema lookups go through
 * DesignRunTableManager under a Sentry span.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.common.ResolveTableBuilder
import ai.garrovio.backend.dataflow.processing.common.buildResolveTable
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.db.AppDBStatement
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBRawStatement
import ai.garrovio.backend.dataflow.processing.design.db.TableWithSchema
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.errors.AsSubflow
import ai.garrovio.backend.dataflow.processing.design.errors.GPTGeneratedSQLException
import ai.garrovio.backend.dataflow.processing.design.errors.NodeStaleException
import ai.garrovio.backend.dataflow.processing.design.errors.WaitSchemaExceedLimit
import ai.garrovio.backend.dataflow.processing.design.executors.executeAPISearchNode
import ai.garrovio.backend.dataflow.processing.design.executors.executeEnrichmentNode
import ai.garrovio.backend.dataflow.processing.design.executors.executeMagicColumnNode
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.JoinNodeWithDictionaryQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.NodeDictionaryViewQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.expression.apiTableNodeWithParsedJsonQuery
import ai.garrovio.backend.dataflow.processing.expression.buildFilterQuery
import ai.garrovio.backend.dataflow.processing.expression.constructPivotFilter
import ai.garrovio.backend.dataflow.processing.expression.nestColumn
import ai.garrovio.backend.dataflow.processing.expression.unpivotNodeGetColumns
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ColumnSet
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.SYSTEM_ROW_NUMBER_FUNCTION
import ai.garrovio.backend.db.common.sqlBuilder.SortOrder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.alias
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.DropMaterializedViewQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithNull
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.db.common.sqlBuilder.Min
import ai.garrovio.backend.db.common.sqlBuilder.sampling.SamplingUtils
import ai.garrovio.backend.db.common.sqlBuilder.setupNewSystemRowNumberForSourceColumns
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOffset
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOrder
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.introspection.kind.enums.FilterMode
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.declared.DeclaredColumnValues
import ai.garrovio.graph.declared.nodes.CompiledUnnestField
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode
import ai.garrovio.graph.declared.nodes.base.DeclaredNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.utils.StringUtils
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Sentry
import io.sentry.SpanStatus
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlin.sequences.Sequence
import kotlin.sequences.filterNotNull
import kotlin.sequences.sequenceOf
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/**
 * Every schema lookup here is scoped by flowId. The nodeProcessingStorage field is read only by
 * processSQL; the other paths receive a NodeProcessingStorage as a parameter, so a caller can pass
 * a different one.
 */
class DesignNodeQueryManager(
    private val flowId: FlowId,
    private val dataImageManager: DataImageManager,
    private val designRunTableManager: DesignRunTableManager,
    private val tableManager: TableManager,
    private val connectorProvider: ConnectorProvider,
    private val suspendDatabaseMetaFetcher: SuspendDatabaseMetaFetcher,
    private val designRunManager: DesignRunManager,
    private val serializer: Json,
    private val nodeProcessingStorage: NodeProcessingStorage,
) : NodeQueryManager() {

    /**
     * Entry point for one node. It resolves the node's inputs, builds the context, asks the
     * dispatcher for statements, and runs them on the design-time database. When the dispatcher
     * returns null, no transaction is opened. Builder exceptions, schema-wait timeouts and
     * transaction failures all propagate to the caller unchanged.
     */
    suspend fun executeNode(
        graph: CompiledGraph,
        memory: GraphMemory,
        parentGraph: CompiledGraph?,
        node: CompiledNode,
        dictionary: NodeDictionary?,
        nodeTable: Table,
        connector: Connector,
        nodeIsDraft: Boolean,
        nodeProcessingStorage: NodeProcessingStorage,
        setFetchStatus: suspend (DeclaredNodeReference, status: String) -> Unit,
    ) {
        logger.debug { "Start to execute node in Design Time: $node" }
        val expressionCompiler = connector.expressionCompiler

        // Sources are resolved before dispatch, so this call suspends until every upstream node's
        // table and schema are available. If any wait exceeds WAIT_SCHEMA_TIMEOUT, the call throws
        // before any query is built.
        val dependsOn = graph.getDependsOnDeclared(node.dependsOn)
        val flowSettings = graph.updatedFlowSettings(connector)
        // This lambda does not compute anything at this point. It reads a node's declared sorts
        // from the graph only when the executor invokes it with a node id.
        val sortsGetter = { id: NodeId -> graph[id].getSorts().map { it.declaration } }
        val sourcesInfo = dependsOn.asSequence().map { it.nodeReference }.getSourcesInfo(node, nodeProcessingStorage)

        // A lambda rather than a value, so the "exactly one source" rule is checked only by
        // builders that call it. Join and union read the whole sequence and never call it. A
        // single-input node with zero or two sources fails here with IllegalArgumentException.
        val singleSourceInfo = {
            requireNotNull(sourcesInfo.singleOrNull()) {
                "No singular source found for $node"
            }
        }

        val context = DesignNodeQueryContext(
            graph = graph,
            memory = memory,
            parentGraph = parentGraph,
            node = node,
            dictionary = dictionary,
            nodeTable = nodeTable,
            connector = connector,
            nodeIsDraft = nodeIsDraft,
            nodeProcessingStorage = nodeProcessingStorage,
            setFetchStatus = setFetchStatus,
            expressionCompiler = expressionCompiler,
            flowSettings = flowSettings,
            sortsGetter = sortsGetter,
            sourcesInfo = sourcesInfo,
            singleSourceInfo = singleSourceInfo
        )

        // The dispatcher receives this manager so it can call the evaluate* methods below. A null
        // result means there is nothing for executeNode to run.
        val dispatcher = DesignNodeQueryDispatcher(this)
        val queries = dispatcher.evaluate(context)

        val executionDb = connectorProvider.designTimeDB.db

        // The database-source branch returns null after sampling directly into the node table. A
        // builder with nothing to insert can also return null. An empty sequence is not null, so
        // it still reaches the executor.
        if (queries != null) {
            val sampleSize = context.flowSettings.sample().samplingSizeOrDefault

            // A DeclaredNode may cap how much of its source table is sampled. When it returns
            // null, or the node is not a DeclaredNode, the flow-wide size is used. For example, a
            // flow sample of 1000 and no node limit gives 1000.
            val sourceTableSamplingSize = if (node is DeclaredNode) {
                node.getSampleSourceTableLimit(sampleSize) ?: sampleSize
            } else {
                sampleSize
            }

            logger.debug { "Execute node query: $node" }

            // With warnOnly set to true, a run shorter than one second logs no timing at all. A
            // longer run logs a warning with the elapsed time and the node.
            val slowQueryThreshold = 1.seconds
            // When set, only slow queries are logged
            val warnOnly = true

            // A monotonic mark measures only this transaction, and wall-clock adjustments cannot
            // distort the elapsed time.
            val now = TimeSource.Monotonic.markNow()

            // Every statement from the builder runs in a single transaction, in the order the
            // sequence yields them. The order matters for external API nodes, whose view must
            // exist before the insert that reads it. The flow's time zone, the per-node sort
            // lookup and the source sampling limit are passed along for the executor to use.
            DBDesignExecutor.openMultipleStatementsTransaction(
                location = context.flowSettings.dateTime().timeZone,
                sortsGetter = context.sortsGetter,
                sourcesInfo = context.sourceInfoList,
                statementBuilders = queries,
                sourceTableSamplingSize = sourceTableSamplingSize,
                nodeName = node.declaration.logName(),
                executionDb = executionDb
            )

            val elapsed = now.elapsedNow()

            if (elapsed > slowQueryThreshold) {
                logger.warn(DesignNodeQueryManagerClosure(elapsed, node))
            } else if (!warnOnly) {
                logger.debug(DesignNodeQueryManagerClosure2(elapsed, node))
            }

            logger.debug { "Finish to execute node query: $node" }
        }

        logger.debug { "Finish to execute node in Design Time: $node" }
    }

    companion object {
        internal val logger = KotlinLogging.logger { }

        private const val WAIT_SCHEMA_MAX_ITERATIONS = 3
    }



    /**
     * Routes the node kinds backed by external calls. API search and API table read only the
     * dictionary and never touch an input table. Enrichment, external API and magic column call
     * singleSourceInfo, so they need exactly one input. Any other kind throws
     * IllegalStateException.
     */
    internal fun evaluateDesignTimeExternalApiCallNode(
        node: CompiledNode,
        singleSourceInfo: () -> SourceInfo,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        dictionary: NodeDictionary?,
    ): Sequence<AppDBStatement>? {
        return when (node) {
            is DeclaredAPISearchNode -> executeAPISearchNode(
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredAPITableNode -> executeAPITableNode(
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredEnrichmentNode -> executeEnrichmentNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredExternalAPINode -> executeExternalAPINode(
                compiledSourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                dictionary = dictionary,
                expressionCompiler = expressionCompiler,
                settings = flowSettings,
            )

            is DeclaredMagicColumnNode -> executeMagicColumnNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            else -> error(message = "Not supported node type: $node")
        }
    }

    /**
     * Routes the subflow node kinds. A subflow node runs its whole inner graph first. A subflow
     * source reads its inputs from the parent graph, which is why parentGraph is required for that
     * branch only. A subflow destination copies its single input.
     */
    internal suspend fun evaluateDesignTimeSubflowNode(
        node: CompiledNode,
        singleSourceInfo: () -> SourceInfo,
        nodeTable: Table,
        graph: CompiledGraph,
        memory: GraphMemory,
        nodeProcessingStorage: NodeProcessingStorage,
        parentGraph: CompiledGraph?,
    ): Sequence<DesignDBInsertStatement>? {
        return when (node) {
            is DeclaredSubflowNode -> executeSubflowNode(
                graph = graph,
                memory = memory,
                node = node,
                nodeTable = nodeTable,
                nodeProcessingStorage = nodeProcessingStorage,
            )

            is DeclaredSubflowSourceNode -> executeSubflowSourceNode(
                parentGraph = requireNotNull(
                    value = parentGraph,
                    lazyMessage = { "Parent graph should be present for SubflowSourceNode" },
                ),
                node = node,
                nodeTable = nodeTable,
                nodeProcessingStorage = nodeProcessingStorage,
            )

            is DeclaredSubflowDestinationNode -> executeSubflowDestinationNode(
                sourceInfo = singleSourceInfo(),
                nodeTable = nodeTable,
            )

            else -> error(message = "Not supported node type: $node")
        }
    }

    /**
     * Routes the relational node kinds to their builders. Join and union receive every source,
     * while the others require exactly one. Any kind not listed here, DeclaredNativeSQLNode among
     * them, reaches the final error branch.
     */
    internal suspend fun evaluateDesignTimeNodeQuery(
        node: CompiledNode,
        singleSourceInfo: () -> SourceInfo,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        nodeIsDraft: Boolean,
        setFetchStatus: suspend (nodeId: DeclaredNodeReference, jobId: String) -> Unit,
        connector: Connector,
        sourcesInfo: Sequence<SourceInfo>,
    ): Sequence<DesignDBInsertStatement>? {
        return when (node) {
            is DeclaredAddExpressionFieldNode -> executeAddExpressionFieldNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredDatabaseSourceNode -> {
                // This builder writes the sample straight into nodeTable through the source
                // connector, so the branch yields null and executeNode skips the transaction.
                executeDatabaseSourceNode(
                    node = node,
                    nodeTable = nodeTable,
                    nodeIsDraft = nodeIsDraft,
                    expressionCompiler = expressionCompiler,
                    flowSettings = flowSettings,
                    setFetchStatus = setFetchStatus,
                )
                null
            }

            is DeclaredEditableSourceNode -> executeEditableSourceNode(
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredFileSourceNode -> {
                // The file source may return null when it has no data image, no columns to select,
                // or no sample query. In each of those cases executeNode runs nothing.
                executeFileSourceNode(
                    node = node,
                    nodeTable = nodeTable,
                    db = connector.db,
                    expressionCompiler = expressionCompiler,
                    flowSettingsWithParams = flowSettings,
                )
            }

            is DeclaredFilterNode -> executeFilterNode(
                compiledSourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettingsWithParams = flowSettings,
            )

            is DeclaredGroupByNode -> executeGroupByNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredJoinNode -> executeJoinNode(
                sourcesInfo = sourcesInfo,
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredNestArrayNode -> executeNestArrayNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
            )

            is DeclaredNestObjectNode -> executeNestObjectNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
            )

            is DeclaredPivotNodeValuesAreColumns -> executePivotNodeValuesAreColumns(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredPivotNodeValuesAreRows -> executePivotNodeValuesAreRows(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredRemoveDuplicatesNode -> executeRemoveDuplicatesNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredSliceFieldsNode -> executeSliceFieldsNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredSortNode -> executeSortNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredStandardizeNode -> executeStandardizeNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredUnionNode -> executeUnionNode(
                sourcesInfo = sourcesInfo,
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredUnnestNode -> executeUnnestNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredUnpivotNode -> executeUnpivotNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                flowSettings = flowSettings,
            )

            is DeclaredWindowExpressionNode -> executeWindowExpressionNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredMaterializedNode -> executeMaterializedNode(
                sourceInfo = singleSourceInfo(),
                nodeTable = nodeTable,
            )

            is DeclaredDestinationNode -> executeDestinationNode(
                node = node,
                compiledSourceInfo = singleSourceInfo(),
                nodeTable = nodeTable,
            )

            else -> {
                // error throws IllegalStateException, which fails the whole executeNode call for
                // this node.
                error(message = "Not supported node type: $node")
            }
        }
    }


    /**
     * Copies the source rows and appends the computed expression columns. When no fields are
     * provided, it returns an empty sequence rather than null, so the executor still runs, just
     * with no statements.
     */
    private fun executeAddExpressionFieldNode(
        sourceInfo: SourceInfo,
        node: DeclaredAddExpressionFieldNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Sequence<DesignDBInsertStatement> {
        if (node.providedFields.isEmpty()) {
            return emptySequence()
        }

        // run exposes SourceInfo's properties directly. The expression is therefore compiled
        // against the aliased source table and its aliased resolve table, not the raw table.
        val addExpressionQuery = sourceInfo.run {
            DBDesignQueries.addExpressionQuery(
                physicalSchema = physicalSchema,
                node = node,
                expressionCompiler = expressionCompiler,
                resolveTable = aliasedResolveTable,
                sourceTable = aliased,
                flowSettings = flowSettings,
                sourceColumns = sourceColumns,
                nodeTable = nodeTable,
                isDesignTime = true,
            )
        }

        return sequenceOf(
            DesignDBInsertStatement(
                tableTo = nodeTable,
                insertQuery = addExpressionQuery,
            ),
        )
    }

    /**
     * The dictionary must hold exactly one mapping whose outputValue is the raw JSON to parse. A
     * null dictionary, zero entries, several entries or a null outputValue all log the same error
     * and return null, leaving the node table without inserted rows.
     */
    private fun executeAPITableNode(
        node: DeclaredAPITableNode,
        nodeTable: Table,
        nodeDictionary: NodeDictionary?,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Sequence<DesignDBInsertStatement>? {
        val functionProvider = expressionCompiler.functionProvider
        val rawJsonValue = nodeDictionary?.mapping?.singleOrNull()?.outputValue ?: kotlin.run {
            logger.error { "Dictionary for APITable ${node.id} contains more that one entry" }
            return null
        }

        // The parse query is built with the compiler's function provider, so the SQL dialect
        // matches the connector that compiled the other expressions.
        val createTable = apiTableNodeWithParsedJsonQuery(
            functionProvider = functionProvider,
            rawJsonValue = rawJsonValue,
            node = node,
            nodeTable = nodeTable,
            flowSettings = flowSettings,
        )

        return sequenceOf(DesignDBInsertStatement(tableTo = nodeTable, insertQuery = createTable))
    }



    // Loads the database meta of the node's external table, reports its row count,
    // creates the external table and samples it into the node table.
    private suspend fun executeDatabaseSourceNode(
        node: DeclaredDatabaseSourceNode,
        nodeTable: Table,
        nodeIsDraft: Boolean,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        setFetchStatus: suspend (DeclaredNodeReference, String) -> Unit,
    ) {
        // Only the connection, schema and table parts of the external reference are used. A blank
        // schema or table name makes the node stale, and NodeStaleException is thrown before any
        // metadata request.
        val (connection, _, schema, table) = node.externalTable
        if (schema.isBlank() || table.isBlank()) {
            throw NodeStaleException("No external connection for (NodeId=${node.id}, schema=${schema}, table=${table})")
        }
        val sourceNode = node.declaration
        // A missing meta request, or metadata with no entry, only logs and returns. Nothing is
        // sampled in that case, and the caller sees normal completion.
        val connectorMetaRequest = sourceNode.connectorMetaRequest ?: run {
            logger.error { "ConnectorMetaRequest for ${node.nodeReference.display()} was null, abort executeDatabaseSourceNode" }
            return
        }
        val dbMetaRequest =
            suspendDatabaseMetaFetcher.databaseMetaByConnector(connectorMetaRequest)
        val meta = dbMetaRequest.firstNotNullOfOrNull { it.meta } ?: run {
            logger.error { "Database Meta for $connectorMetaRequest was null, abort executeDatabaseSourceNode" }
            return
        }
        // The row count is reported before sampling starts, so the fetch status is updated even if
        // sampling later fails.
        setFetchStatus(node.nodeReference, meta.rowsCount)
        // This is the source connector for the external database. It is distinct from the
        // design-time database where the sample is written, and its identifier manager shapes the
        // external table's quoting.
        val connector = connectorProvider.getConnectorById(connection.connectorId)
        val externalSourceTable = tableManager.createTableForExternalTable(node.nodeReference.display(), meta, connector.db.identifierManager)
        // Only external columns whose logical name matches an imported field are mapped. Id and
        // meta columns are removed from both the source and the node table before source columns
        // are paired with destination columns.
        val selectedColumns = node.importedFields.map { it.name }.toSet()

        val convertedColumns = sourceToDestColumns(
            flowSettings,
            node,
            externalSourceTable.filterOutIdMetaColumns().filter { it.logicalName in selectedColumns },
            nodeTable.filterOutIdMetaColumns(),
            connector.db,
            connector.expressionCompiler,
            true
        )
        // The resolve table binds the imported field declarations to the external table's columns.
        // This lets the optional filter expression be compiled against the source database rather
        // than the preview table.
        val resolveTable = ResolveTableBuilder.buildFromDeclarations(
            node.importedFields.map { FieldDeclaration(it.name, it.type) },
            externalSourceTable.filterOutIdColumns(),
        )
        // With no parsed filter, no where condition is built and the whole sampled source is read.
        // Otherwise the compiled SQL expression is wrapped as an equality condition for the
        // sample's WHERE clause.
        val filter = node.filter?.parsedExpression?.let {
            val expression = expressionCompiler.toSqlExpression(
                resolveTable, externalSourceTable, it, flowSettings
            )
            DBDesignQueries.equalCondition(expression.expression)
        }
        // Sampling reads from the source connector and writes into nodeTable on the design-time
        // database. A SQLException is logged and not rethrown, so the node completes with whatever
        // rows were written. Other exceptions propagate.
        try {
            SamplingUtils.newSampleExternal(
                sourceTable = externalSourceTable,
                source = node.externalTable,
                destinationTable = nodeTable,
                executionDb = connectorProvider.designTimeDB.db,
                sourceConnector = connector,
                flowSettings = flowSettings,
                nodeIsDraft = nodeIsDraft,
                nodeReference = node.nodeReference,
                toSelect = convertedColumns,
                whereBuilder = filter
            )
        } catch (e: SQLException) {
            logger.error { "External sampling error:" + e.message }
        }
    }

    /**
     * The cast fails with ClassCastException when the declaration is not a DestinationNode.
     * Without onlyPrimitiveColumns, every source column passes through.
     */
    private fun executeDestinationNode(
        node: DeclaredDestinationNode,
        compiledSourceInfo: SourceInfo,
        nodeTable: Table,
    ): Sequence<DesignDBInsertStatement> {
        val destNodeDeclaration = node.declaration as DestinationNode
        // Keeps only source columns whose logical name belongs to a non-preview field of primitive
        // type. For example, fields id:int and tags:array leave only id selected. A HashSet keeps
        // each membership test constant-time.
        val columns = if (destNodeDeclaration.onlyPrimitiveColumns) {
            val primitiveColumns = compiledSourceInfo.physicalSchema.nonPreviewFields.mapNotNull { col ->
                if (col.type.isPrimitiveType()) col.name
                else null
            }.toHashSet()

            compiledSourceInfo.sourceColumns.filter { primitiveColumns.contains(it.logicalName) }
        } else {
            compiledSourceInfo.sourceColumns
        }

        // Meta columns are added in front of the chosen data columns, matching the layout of every
        // other insert into a node table.
        val insertCols = compiledSourceInfo.aliased.addMetaAndSelect(columns = columns)
        return sequenceOf(
            DesignDBInsertStatement(
                tableTo = nodeTable,
                insertQuery = insertCols,
            )
        )
    }

    /**
     * Each row of node.data is zipped with importedFields, so a row longer or shorter than the
     * field list is cut to the shorter length. For example, three values against two fields give
     * two literals. Each value is typed by its field.
     */
    private fun executeEditableSourceNode(
        node: DeclaredEditableSourceNode, nodeTable: Table,
    ): Sequence<DesignDBInsertStatement>? {
        val sql = node.data.map { row ->
            row.zip(node.importedFields).map { (value, field) ->
                DBDesignQueries.literalValueQuery(value, field.type)
            }
        }
        // With no rows, or only empty rows, there is nothing to insert. The method returns null,
        // and executeNode opens no transaction.
        if (sql.isEmpty() || sql.all { it.isEmpty() }) {
            return null
        }
        return sequenceOf(
            DesignDBInsertStatement(
                tableTo = nodeTable,
                insertQuery = DBDesignQueries.valuesQuery(sql, nodeTable, true),
            )
        )
    }

    /**
     * Has three outcomes. With no dictionary, the source is passed through with one null column.
     * With a dictionary that yields no view, an insert with empty columns is produced. Otherwise a
     * view is created, joined against the source, and then dropped.
     */
    private fun executeExternalAPINode(
        compiledSourceInfo: SourceInfo,
        node: DeclaredExternalAPINode,
        nodeTable: Table,
        dictionary: NodeDictionary?,
        expressionCompiler: ExpressionCompiler,
        settings: FlowSettings,
    ): Sequence<AppDBStatement> {
        val tableToSelectDataFrom = compiledSourceInfo.aliased
        val sourceColumns = compiledSourceInfo.sourceColumns
        if (dictionary == null || dictionary.mapping.isEmpty()) {
            // Without dictionary values, select the source columns plus an extra null column
            return sequenceOf(
                DesignDBInsertStatement(
                    tableTo = nodeTable,
                    insertQuery = tableToSelectDataFrom.addMetaAndSelect(
                        columns = sourceColumns + Null,
                    ),
                )
            )
        }
        // The view builder turns the dictionary's mappings into a materialized view keyed by the
        // source columns. It returns null when it cannot build one, and that case is logged as
        // missing dictionary values.
        val dictionaryView =
            NodeDictionaryViewQueryBuilder(
                dictionary,
                node,
                expressionCompiler,
                settings,
                sourceColumns
            ).build()
        if (dictionaryView == null) {
            logger.error { "No dictionary values provided for ${node.declaration.logName()}" }
            return sequenceOf(
                DBDesignQueries.insertStatementWithEmptyColumns(
                    nodeTable,
                    sourceColumns,
                    tableToSelectDataFrom
                )
            )
        }

        // The source is joined to the dictionary view. Calculated columns are taken from
        // nodeTable's non-id columns, so the select lines up with the node table's schema.
        val fromQuery = JoinNodeWithDictionaryQueryBuilder(
            dictionary,
            node,
            expressionCompiler,
            settings,
            sourceColumns,
            tableToSelectDataFrom,
        )
            .withCalculatedColumns(nodeTable.filterOutIdColumns())
            .build()

        // The order is required: the view must exist before the insert reads it, and it is dropped
        // afterwards by its dictionaryId. All three statements run in the same transaction opened
        // by executeNode.
        return sequenceOf(
            DesignDBRawStatement(dictionaryView),
            DesignDBInsertStatement(tableTo = nodeTable, insertQuery = fromQuery),
            DesignDBRawStatement(DropMaterializedViewQuery(dictionaryView.dictionaryId))
        )
    }

    /**
     * Samples an uploaded file's physical table into the node table. An empty data image id means
     * nothing has been uploaded, so it returns null.
     */
    private suspend fun executeFileSourceNode(
        node: DeclaredFileSourceNode,
        nodeTable: Table,
        db: Database,
        expressionCompiler: ExpressionCompiler,
        flowSettingsWithParams: FlowSettings
    ): Sequence<DesignDBInsertStatement>? {
        if (node.dataImage.id.isEmpty()) return null
        val prevStepTable = dataImageManager.getPhysicalTable(
            embeddedDB = db.isEmbedded,
            dataImageId = node.dataImage.id,
            isDesignTime = true
        ).table

        val sourceColumns = prevStepTable.filterOutIdMetaColumns()
        val destColumn = nodeTable.filterOutIdMetaColumns()

        // The file's columns and the node table's columns, both without id and meta columns, must
        // have the same count. Otherwise error throws IllegalStateException, and the message asks
        // the caller to retry.
        if (sourceColumns.size != destColumn.size) {
            logger.error { "While file source execution we received wrong file schema, retry processing" }
            error("Different source file and destination table schemas - retry")
        }

        val sourceCols = sourceToDestColumns(
            flowSettingsWithParams,
            node,
            sourceColumns,
            destColumn,
            db,
            expressionCompiler
        )

        // An empty column mapping yields null rather than an insert with no columns.
        if (sourceCols.isEmpty()) {
            logger.error { "No columns has been selected for FileSourceNode: ${node.declaration.logName()}" }
            return null
        }

        // newSample can also return null, and that null is propagated unchanged.
        val query = SamplingUtils.newSample(
            sourceTable = prevStepTable,
            destinationTable = nodeTable,
            sourceDB = db,
            sampleSettings = flowSettingsWithParams.sample(),
            toSelect = sourceCols
        ) ?: return null

        return sequenceOf(
            DesignDBInsertStatement(
                tableTo = nodeTable,
                insertQuery = query
            )
        )
    }

    /**
     * With no parsed expression, or in DoNothing mode, every source row and column is copied as
     * is. Otherwise buildFilterQuery compiles the expression against the aliased source and
     * applies the node's mode.
     */
    private fun executeFilterNode(
        compiledSourceInfo: SourceInfo,
        node: DeclaredFilterNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettingsWithParams: FlowSettings,
    ): Sequence<DesignDBInsertStatement> {
        val tableToSelectDataFrom = compiledSourceInfo.aliased
        val sourceColumns = compiledSourceInfo.sourceColumns
        val sourceResolve = compiledSourceInfo.aliasedResolveTable
        val expression = node.filterExpression.parsedExpression
        if (expression == null || node.mode == FilterMode.DoNothing) {
            return sequenceOf(
                DesignDBInsertStatement(
                    tableTo = nodeTable,
                    insertQuery = tableToSelectDataFrom.addMetaAndSelect(sourceColumns),
                )
            )
        }

        return sequenceOf(
            DesignDBInsertStatement(
                tableTo = nodeTable, insertQuery = buildFilterQuery(
                    expressionCompiler = expressionCompiler,
                    resolveTable = sourceResolve,
                    sourceTable = tableToSelectDataFrom,
                    parsedExpression = expression,
                    flowSettings = flowSettingsWithParams,
                    node = node,
                    sourceColumns = sourceColumns,
                    nodeTable = nodeTable,
                    isDesignTime = true,
                )
            )
        )
    }



    /** Computes GROUP BY aggregations and (optionally) a "Total" row. */
    private fun executeGroupByNode(
        sourceInfo: SourceInfo,
        node: DeclaredGroupByNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> = with(sourceInfo) {
        // Resolve the group-by columns in the source table
        val groupBy = node.groupBy.mapNotNull { aliasedResolveTable.getSourceColumn(it.name) }

        // Sorts that target an aggregation are passed separately to the query builder, because
        // they order by an aggregated value rather than a plain column.
        val nodeDataSortBy = node.sortBy
        val aggregationsToOrderBy = nodeDataSortBy.filter { it.targetAggregation != null }

        // Each aggregation column is compiled against the aliased source, and a missing expression
        // becomes TypedEmpty. unzip splits the pairs into two lists with matching indices, so
        // aggregatedExpressions[i] always produces aggregatedFields[i].
        val (aggregatedExpressions, aggregatedFields) = node.aggregationColumns.map { (field, value) ->
            val parsedExpression = value.parsedExpression ?: TypedEmpty
            val aggregatedExpr = expressionCompiler.toSqlExpression(
                resolveTable = aliasedResolveTable,
                sourceTable = aliased,
                expr = parsedExpression,
                flowSettings = flowSettings,
                aggregationConfig = DBDesignQueries.orderByAggregationConfig(sourceTable = aliased)
            )
            aggregatedExpr.expression to field
        }.unzip()

        // Sort entries that cannot be turned into a CompiledSortBy are dropped by mapNotNull
        // before being resolved to ORDER BY expressions.
        val fieldsToOrderBy = nodeDataSortBy.mapNotNull { it.toCompiledSortBy() }.toOrderByExpr(aliasedResolveTable)

        // The source must carry SYSTEM_ROW_ID. Otherwise IllegalArgumentException is thrown before
        // any query is built.
        val systemRowIdColumn = aliasedResolveTable.getSourceColumn("SYSTEM_ROW_ID")
            ?: throw IllegalArgumentException("System row id column is not found in source table")

        // The row-number ordering is the node's explicit sorts followed by each aggregate
        // ascending, with CustomFunction and Filter expressions left out. The + applies to the
        // already filtered and mapped aggregate list.
        val rowIdSort =  fieldsToOrderBy + aggregatedExpressions
            .filter { it !is CustomFunction && it !is Filter }
            .map { OrderWithoutNull(it, SortKind.ASC) }

        // The row id is chosen in three cases. With no grouping and no aggregates, the source id
        // is kept. When there are no sort keys, each group takes its MIN id. Otherwise a row
        // number follows the sort keys. For example, grouping by country with SUM(x) numbers the
        // rows by SUM(x) ascending.
        val systemRowIdExpression = when {
            groupBy.isEmpty() && aggregatedExpressions.isEmpty() -> systemRowIdColumn
            rowIdSort.isEmpty() -> Min(systemRowIdColumn)
            else -> systemRowNumberFunctionWithOrder(rowIdSort)
        }


        val mainQuery = DBDesignQueries.aggregationToGroupByQuery(
            aggregationsToOrderBy = aggregationsToOrderBy,
            sourceTable = aliased,
            groupBy = groupBy,
            aggregatedFields = aggregatedFields,
            aggregatedExpressions = aggregatedExpressions,
            fieldsToOrderBy = fieldsToOrderBy,
            nodeTable = nodeTable,
            isDesignTime = true,
            systemRowIdColumn = systemRowIdExpression,
        )

        // The totals insert is added only when addTotals is set and at least one group-by column
        // exists. It selects the aggregates over the whole source without GROUP BY, so it yields a
        // single row. With two group columns, three nulls lead the select. filterNotNull removes
        // the absent statement.
        sequenceOf(
            DesignDBInsertStatement(
                tableTo = nodeTable,
                insertQuery = mainQuery,
            ),
            if (!node.addTotals || groupBy.isEmpty()) null
            else {
                DesignDBInsertStatement(
                    tableTo = nodeTable,
                    insertQuery = aliased.addMetaAndSelect(
                        // nulls for the group-by columns plus one for the system row id
                        DBDesignQueries.nullValues(size = groupBy.size + 1) + aggregatedExpressions
                    )
                )
            }
        ).filterNotNull()
    }



    /**
     * Joins the first source (the main table) with the last (the joining table), aliased "main"
     * and "joining" so the same physical table can appear on both sides. With exactly two inputs,
     * these are the two distinct inputs.
     */
    private fun executeJoinNode(
        sourcesInfo: Sequence<SourceInfo>,
        node: DeclaredJoinNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {

        val (_, _, main, _, _, mainPhysicalSchema) = sourcesInfo.first()
        val mainTable = main.alias("main")
        val mainResolveTable = buildResolveTable(mainPhysicalSchema, mainTable)

        val (_, _, joining, _, _, joiningPhysicalSchema) = sourcesInfo.last()
        val joiningTable = joining.alias("joining")
        val joiningResolveTable = buildResolveTable(joiningPhysicalSchema, joiningTable)

        // Each join pair is compiled against its own side's resolve table. Aggregations inside a
        // join key are only logged as errors, and the compiled column is still used in the ON
        // condition.
        val joinColumns = node.joiningTable.joinColumns.map { (main, joining) ->
            val (mainColumn, mainAggregations) = expressionCompiler.toSqlExpression(
                mainResolveTable,
                mainTable,
                main.parsedExpression ?: TypedEmpty,
                flowSettings
            )
            if (mainAggregations.isNotEmpty()) logger.error { "Aggregations not supported in Join" }
            val (joiningColumn, joiningAggregations) = expressionCompiler.toSqlExpression(
                joiningResolveTable,
                joiningTable,
                joining.parsedExpression ?: TypedEmpty,
                flowSettings
            )
            if (joiningAggregations.isNotEmpty()) logger.error { "Aggregations not supported in Join" }
            mainColumn to joiningColumn
        }

        // Two-step lookup: physical name to aliased column, then logical field name to that column
        // through each schema's systemName. A logical name whose physical column is absent maps to
        // null.
        val mainToColumn = mainTable.columns.associateBy { it.physicalName }
        val joiningToColumn = joiningTable.columns.associateBy { it.physicalName }

        val mainLogicalToColumn = mainPhysicalSchema.nonPreviewFields.associate { it.name to mainToColumn[it.systemName] }
        val joiningLogicalToColumn = joiningPhysicalSchema.nonPreviewFields.associate { it.name to joiningToColumn[it.systemName] }

        // For RIGHT joins, the row id comes from the joining side, because unmatched joining rows
        // have null main-side columns. For every other kind it comes from the main side.
        val systemRowIdColumn = when (node.joiningTable.joinKind) {
            JoinKind.RIGHT -> joiningPhysicalSchema.getSystemRowIdColumn(joiningLogicalToColumn)
            else -> mainPhysicalSchema.getSystemRowIdColumn(mainLogicalToColumn)
        }

        // The row id column goes first, then each preview field from the side whose node id
        // matches mainTable.referenceId. A field whose old name is not found on that side is
        // dropped. The output order follows previewFields.
        val destinationColumns = buildList {
            systemRowIdColumn?.let { add(it) }
            addAll(
                node.previewFields.mapNotNull { field ->
                    val oldName = field.oldName
                    val oldCol = if (field.firstTableNodeId() == node.mainTable.referenceId) {
                        mainPhysicalSchema.nonPreviewFields.find { it.name == oldName }?.let { mainLogicalToColumn[oldName] }
                    } else {
                        joiningPhysicalSchema.nonPreviewFields.find { it.name == oldName }?.let { joiningLogicalToColumn[oldName] }
                    }
                    oldCol
                }
            )
        }

        // The row number is renumbered in the order of the chosen row id. When no row id column
        // resolved, the ordering list is empty.
        val toSelect =
            setupNewSystemRowNumberForSourceColumns(
                destinationColumns,
                systemRowIdColumn?.let { listOf(OrderWithNull.fromColumn(it)) } ?: emptyList()
            )

        // FULL joins use a dedicated builder; the other kinds use the table join with meta columns
        // added. Both are capped at the flow's sampling size, so the preview never exceeds one
        // sample even if the join multiplies rows.
        val query = when (node.joiningTable.joinKind) {
            JoinKind.FULL -> DBDesignQueries.fullJoin(mainTable, joiningTable, joinColumns, toSelect, nodeTable)
            else -> mainTable.join(
                joiningTable, node.joiningTable.joinKind, joinColumns.toTypedArray()
            )
                .addMetaAndSelect(toSelect)
        }
            .limit(flowSettings.sample().samplingSizeOrDefault)

        return sequenceOf(
            DesignDBInsertStatement(
                nodeTable,
                query
            )
        )
    }


    /**
     * Finds the field whose systemName is SYSTEM_ROW_ID, throwing IllegalArgumentException when
     * none exists. It returns that field's column from the logical map, which is null when the
     * column was not found among the aliased columns.
     */
    private fun PhysicalTableSchema.getSystemRowIdColumn(logicalToColumn: Map<String, Column?>) =
        requireNotNull(nonPreviewFields.find { it.systemName == "SYSTEM_ROW_ID" }) {
            "System row id column not found in main table"
        }.let { logicalToColumn[it.name] }


    /**
     * Copies the aliased source and its columns into the node table unchanged, with meta columns
     * added.
     */
    private fun executeMaterializedNode(sourceInfo: SourceInfo, nodeTable: Table): Sequence<DesignDBInsertStatement> {
        val (_, _, source, sourceColumns) = sourceInfo

        val query = source.addMetaAndSelect(sourceColumns)
        return sequenceOf(
            DesignDBInsertStatement(
                nodeTable,
                query
            )
        )
    }



    /**
     * Runs user-written SQL directly on the design-time database rather than returning statements.
     * Each referenced source node is replaced in the text by its physical table and column names
     * before execution.
     */
    internal suspend fun executeNativeSQLNode(
        sortsGetter: (NodeId) -> Collection<CompiledSortBy>,
        sourcesInfo: Sequence<SourceInfo>,
        node: DeclaredNativeSQLNode,
        nodeTable: Table
    ) {
        val sql = node.sql
        // Blank SQL means there is nothing to run, and the node table is left untouched.
        if (sql.internalSQL.isBlank()) return

        val executionDb = this.connectorProvider.designTimeDB.db
        // Replacements are keyed by source node id. A replacement naming a node that is not an
        // input of this node is dropped and leaves its placeholder text unchanged.
        val sourceMap = sourcesInfo.associateBy { it.sourceNode }
        val replacements = sql.replacements.filter { sourceMap.containsKey(it.nodeId) }
        // Every replacement expands into pairs of system name and physical name for its source.
        // toMap keeps the last pair when two replacements yield the same key.
        val systemToPhysical =
            replacements.flatMap {
                val source =
                    requireNotNull(sourceMap[it.nodeId]) { "Node was removed from sourceMap: ${it.nodeId}" }
                it.toList(
                    executionDb,
                    source.aliased as Table, // the aliased source is a table here
                    source.physicalSchema,
                )
            }.toMap()
        val sqlToRun = StringUtils.applySQLReplacements(sql.internalSQL, systemToPhysical)
        val query = DBDesignQueries.buildCustomQuery(sqlToRun, nodeTable)

        DBDesignQueries.generateInsertQueries(
            sortsGetter,
            sourcesInfo.toList(),
            query,
            executionDb,
            null,
        )

        // An IllegalStateException from execution is rethrown as GPTGeneratedSQLException. Only
        // its cause is wrapped, not the exception itself. Other exception types propagate
        // unchanged.
        try {
            DBDesignExecutor.executeNativeSql(
                executionDb,
                node,
                nodeTable,
                query,
                this.serializer
            )
        } catch (exception: IllegalStateException) {
            logger.info { "Native SQL error: ${exception.message}" }
            throw GPTGeneratedSQLException(exception.cause)
        }
    }

    /**
     * Source fields named in fieldsToNest that do not resolve are skipped. The remaining columns
     * become the arguments of one JSON array expression, in the order they are listed.
     */
    private fun executeNestArrayNode(
        sourceInfo: SourceInfo,
        node: DeclaredNestArrayNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable, sourcePhysicalSchema) = sourceInfo
        val fieldsToNest =
            node
                .fieldsToNest
                .mapNotNull { sourceResolveTable.getSourceColumn(it.name) }
                .toTypedArray()
        // putInCorrectPosition places the new column among the source columns using the source
        // schema. The result is the full select list, so the source columns stay in the output.
        val newColumn = with(expressionCompiler.functionProvider) { jsonArray(fieldsToNest) }
        val selectColumns =
            node.newField.putInCorrectPosition(
                sourceColumns,
                newColumn,
                sourcePhysicalSchema,
                true
            )
        return sequenceOf(DesignDBInsertStatement(nodeTable, aliased.addMetaAndSelect(selectColumns)))
    }

    /**
     * Builds one nested object column from the source through nestColumn. It then places that
     * column among the unchanged source columns, as the nest-array builder does.
     */
    private fun executeNestObjectNode(
        sourceInfo: SourceInfo,
        node: DeclaredNestObjectNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable, sourcePhysicalSchema) = sourceInfo
        val newColumn =
            nestColumn(
                sourcePhysicalSchema,
                node,
                sourceResolveTable,
                expressionCompiler,
            )
        val selectColumns =
            node.newField.putInCorrectPosition(
                sourceColumns,
                newColumn,
                sourcePhysicalSchema,
                true
            )
        return sequenceOf(DesignDBInsertStatement(nodeTable, aliased.addMetaAndSelect(selectColumns)))
    }

    /**
     * Pivots values into columns. Each distinct value gets one filtered aggregate per aggregation,
     * and rows are grouped by the group-by targets. A group-by target missing from the source
     * becomes a Null column instead of failing.
     */
    private fun executePivotNodeValuesAreColumns(
        sourceInfo: SourceInfo,
        node: DeclaredPivotNodeValuesAreColumns,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, _, sourceResolveTable) = sourceInfo
        val groupBy = node.groupBy
        val oldColumns =
            groupBy.map {
                sourceResolveTable.getSourceColumn(it.targetColumn.name) ?: Null
            }
        val orderBy = groupBy.toOrderByExpr(sourceResolveTable)

        val valuesAsColumns = node.valuesAsColumns
        val values = valuesAsColumns.values
        // With no values and value loading enabled, a single Null placeholder keeps the column
        // layout. Otherwise the columns are values times aggregations, for example two values and
        // three aggregations give six. With noValueLoading set and no values, no value columns are
        // produced.
        val valueColumns =
            if (values.isEmpty() && !node.noValueLoading) {
                sequenceOf(Null)
            } else {
                values.asSequence().flatMap {
                    pivotColumnsFilters(
                        node,
                        sourceResolveTable,
                        aliased,
                        valuesAsColumns,
                        flowSettings,
                        expressionCompiler,
                        it,
                    )
                }
            }

        // Select layout: row number ordered by the group-by, then the group columns, then the
        // value columns. The query is grouped by the group columns and ordered the same way.
        val selectColumns =
            buildList {
                add(systemRowNumberFunctionWithOrder(orderBy))
                addAll(oldColumns)
                addAll(valueColumns)
            }
        val mainStatement = DesignDBInsertStatement(
            nodeTable,
            aliased.addMetaAndSelect(selectColumns).groupBy(oldColumns).orderBy(orderBy)
        )

        // The totals row exists only with addTotals and at least one group column. Group columns
        // become typed nulls, and there is no GROUP BY, so the aggregates run over the whole
        // source. The value-column sequence is iterated again here and yields the same
        // expressions.
        val addTotalsStatement =
            if (node.addTotals && oldColumns.isNotEmpty()) {
                val columns = oldColumns.map(DBDesignQueries::castNullToColumn)
                val selectColumns =
                    buildList {
                        add(systemRowNumberFunctionWithOrder())
                        addAll(columns)
                        addAll(valueColumns)
                    }
                DesignDBInsertStatement(
                    nodeTable,
                    aliased.addMetaAndSelect(selectColumns)
                )
            } else {
                null
            }

        return sequenceOf(
            mainStatement,
            addTotalsStatement
        ).filterNotNull()
    }


    /**
     * Pivots values into rows. aggregated holds one expression list per aggregation, which becomes
     * one output row per group. When there are several aggregations, each list starts with the
     * aggregation's expression text as a label. For example, two aggregations over three values
     * give two lists of the form [label, f1, f2, f3].
     */
    private fun executePivotNodeValuesAreRows(
        sourceInfo: SourceInfo,
        node: DeclaredPivotNodeValuesAreRows,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, _, sourceResolveTable, _) = sourceInfo
        val oldColumns = node.groupBy.map {
            sourceResolveTable.getSourceColumn(it.targetColumn.name) ?: Null
        }
        val orderBy = node.groupBy.toOrderByExpr(sourceResolveTable)
        val nodeColumnsValues = node.valuesAsColumns.values
        val aggregated = if (node.aggregations.isNotEmpty()) {
            node.aggregations.indices.map { index ->
                if (node.aggregations.size > 1) {
                    mutableListOf<Expression>(stringLiteral(node.aggregations[index].expression))
                } else {
                    mutableListOf<Expression>()
                }
            }
        } else {
            // With no aggregations, one list of nulls is built with one null per value, so the
            // output still has a column for every value.
            listOf(DBDesignQueries.nullValues(nodeColumnsValues.size).toMutableList())
        }
        // With no values and value loading enabled, each list gets a single Null, as the column
        // variant does.
        if (nodeColumnsValues.isEmpty() && !node.noValueLoading) {
            aggregated.forEach { it.add(Null) }
        }

        // Each value adds one filtered aggregate to the list of each aggregation, keeping value
        // order across all lists.
        for (value in nodeColumnsValues) {
            node.aggregations.forEachIndexed { index, aggregation ->
                aggregated[index].add(
                    constructPivotFilter(
                        sourceResolveTable,
                        aliased as Table,
                        node.valuesAsColumns,
                        value,
                        aggregation,
                        flowSettings,
                        expressionCompiler,
                    )
                )
            }
        }

        // The union path is taken when the first list has any expression. The else path covers an
        // empty first list, for example one aggregation with no values and noValueLoading set. In
        // that case the list yields an insert of only the row number and group columns.
        val firstAggregated = aggregated.firstOrNull()
        return if (firstAggregated.isNullOrEmpty().not()) {
            // Non-empty aggregation rows are combined into one ordered union query
            val query = DBDesignQueries.orderedUnionQuery(
                aliased,
                aggregated,
                oldColumns,
                orderBy,
                node,
                nodeTable
            )
           sequenceOf(DesignDBInsertStatement(nodeTable, query))
        } else {
            aggregated.asSequence().map { aggregatedExpression ->
                pivotRowsInsert(nodeTable,
                    aliased,
                    oldColumns,
                    orderBy,
                    aggregatedExpression)
            }
        }
    }

    /**
     * Fields to check that do not resolve to a plain Column are dropped. The remaining columns
     * define which rows count as duplicates, and all source columns are still selected.
     */
    private fun executeRemoveDuplicatesNode(
        sourceInfo: SourceInfo,
        node: DeclaredRemoveDuplicatesNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable, _) = sourceInfo
        val groupByColumns = node.fieldsToCheck.mapNotNull {
            sourceResolveTable.getSourceColumn(it.name) as? Column
        }
        val query = DBDesignQueries.removeDuplicatesQuery(sourceColumns, aliased, groupByColumns, nodeTable)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    /**
     * Selects only the preview fields, in previewFields order. Each old logical name is mapped to
     * its physical system name and then to the aliased column. SYSTEM_ROW_ID leads when present,
     * and unknown names are skipped.
     */
    private fun executeSliceFieldsNode(
        sourceInfo: SourceInfo,
        node: DeclaredSliceFieldsNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, _, _, sourcePhysicalSchema) = sourceInfo
        val oldNameToPhysical = sourcePhysicalSchema.nonPreviewFields.associate { it.name to it.systemName }
        val columns = aliased.columns.associateBy { it.physicalName }
        val toSelect = ArrayList<Column>()
        columns["SYSTEM_ROW_ID"]?.let(toSelect::add)
        // resolve each preview field's old logical name to its physical column
        node.previewFields.mapNotNullTo(toSelect) { fieldInfo ->
            columns[oldNameToPhysical[fieldInfo.oldName]]
        }
        val query = (aliased as ColumnSet).addMetaAndSelect(toSelect)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    /**
     * The row number is rebuilt in the requested sort order and the query is ordered the same way,
     * so the preview's row ids follow the new sort.
     */
    private fun executeSortNode(
        sourceInfo: SourceInfo,
        node: DeclaredSortNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable) = sourceInfo
        val orderBy = node.sortBy.toOrderByExpr(sourceResolveTable)
        val toSelect = setupNewSystemRowNumberForSourceColumns(sourceColumns, orderBy)
        val query = (aliased as ColumnSet).addMetaAndSelect(toSelect)
            .orderBy(orderBy)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    /**
     * Each artefact row becomes literals typed as the source column's type. The source column must
     * resolve to a plain Column, or the cast throws.
     */
    private fun executeStandardizeNode(
        sourceInfo: SourceInfo,
        node: DeclaredStandardizeNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val (sourceTable, _, aliased, sourceColumns, sourceResolveTable) = sourceInfo
        val targetType = node.sourceColumn.type
        val valuesCompiled = node.artefactData.map { values ->
            values.map { v -> DBDesignQueries.literalValueQuery(v, targetType) }
        }
        val columnCompiled = sourceResolveTable.getSourceColumn(node.sourceColumn.name) as Column

        val query = DBDesignQueries.standardizeQuery(sourceColumns, aliased, columnCompiled, valuesCompiled, nodeTable)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    /**
     * The inputs of the subflow source are looked up in the parent graph, where the subflow's
     * caller lives. Only the first found source is copied. When there is none, error throws
     * IllegalStateException.
     */
    private suspend fun executeSubflowSourceNode(
        parentGraph: CompiledGraph,
        node: DeclaredSubflowSourceNode,
        nodeTable: Table,
        nodeProcessingStorage: NodeProcessingStorage
    ): Sequence<DesignDBInsertStatement> {
        val dependsOn = parentGraph.getDependsOnDeclared(node.dependsOn)
        val sourcesInfo = dependsOn.asSequence().map { it.nodeReference }.getSourcesInfo(node as CompiledNode, nodeProcessingStorage)
        val sourceInfo = sourcesInfo.firstOrNull() ?: error("no source found for $node")
        val query = (sourceInfo.aliased as ColumnSet).addMetaAndSelect(sourceInfo.sourceColumns)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }


	/**
	 * Copies the single input's columns into the destination table, so the enclosing subflow node
	 * can read it.
	 */
	private fun executeSubflowDestinationNode(
		sourceInfo: SourceInfo,
		nodeTable: Table
	): Sequence<DesignDBInsertStatement> {
		val query = sourceInfo.aliased.addMetaAndSelect(sourceInfo.sourceColumns)
		return sequenceOf(DesignDBInsertStatement(nodeTable, query))
	}

	/**
	 * Runs every node of the inner graph through the design run manager, then copies the first
	 * subflow destination's table into this node's table. A missing compiled graph throws
	 * IllegalArgumentException, and so does a graph with no destination.
	 */
	private suspend fun executeSubflowNode(
		graph: CompiledGraph,
		memory: GraphMemory,
		node: DeclaredSubflowNode,
		nodeTable: Table,
		nodeProcessingStorage: NodeProcessingStorage,
	): Sequence<DesignDBInsertStatement> {
		val subflowGraph = requireNotNull(node.subflowCompiledGraph) { "Subflow node ${node.id} has no compiled graph" }
		val subflowNodes = subflowGraph.orderedNodes
		val graphTracking = subflowGraph.compileGraphTracking()
		// All inner node ids are scheduled for recalculation, with an empty set passed before
		// them. The AsSubflow marker ties the run to this node.
		val nodesToRecalculate = NodesToRecalculate(subflowGraph, graphTracking, memory, emptySet(), subflowNodes.map { it.id }, AsSubflow(node))
		try {
			// Build all the nodes in the subflow
			designRunManager.processSubflowNodes(
				flowId,
				nodesToRecalculate,
				graph,
				nodeProcessingStorage,
			)
		} catch (e: Exception) {
			// On failure the node is logged and produces no statements
			logger.error { "Subflow Node(${node.id}) can't process nodes: ${e.message}" }
			// An inner failure only logs and returns no statements, so the enclosing run continues
			// with an empty node table.
			return emptySequence()
		}
		// We aggregate all destinations referenced in the subflow
		return subflowNodes
			.asSequence()
			.filterIsInstance<DeclaredSubflowDestinationNode>()
			.map { it.nodeReference }
			.let { it.getSourcesInfo(node, nodeProcessingStorage) }
			.firstOrNull()
			.let { requireNotNull(it) { "No source found for $node" } }
			.let { sourceInfo -> executeDestinationNode(node, sourceInfo, nodeTable) }
	}

	/**
	 * Builds one insert per input, each contributing the union fields it actually has.
	 */
	private fun executeUnionNode(
		sourcesInfo: Sequence<SourceInfo>,
		node: DeclaredUnionNode,
		nodeTable: Table
	): Sequence<DesignDBInsertStatement> {
		// each input gives the union's columns it has, by name
		val tablesUnionInfo = sourcesInfo.associate { info ->
			val names = info.physicalSchema.nonPreviewFields.mapTo(HashSet()) { it.name }
			// Entries are keyed by the input's source node id, and only provided fields whose name
			// appears in that input's non-preview fields are kept.
			info.sourceNode to node.providedFields.filter { it.name in names }.associateBy { it.name }
		}
		// The index of each input offsets its row numbers, which keeps the numbering separate
		// across inputs.
		return sourcesInfo.mapIndexed { index, info -> unionInsert(tablesUnionInfo, nodeTable, node, index, info) }
	}


    /**
     * Extracts values from one JSON source column into new columns, and can expand arrays into
     * extra rows. Every unnest field reads the same node.sourceColumn, so all new expressions are
     * placed right after that column.
     */
    private fun executeUnnestNode(
        sourceInfo: SourceInfo,
        node: DeclaredUnnestNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val sourceTableName = sourceInfo.component3()
        val sourceColumns = sourceInfo.component4()
        val sourceResolveTable = sourceInfo.component5()

        val functionProvider = expressionCompiler.functionProvider

        val unnestFields = node.unnestFields

        val arraysToExpand =
            ArrayList<Pair<Int, FieldType>>(unnestFields.size)

        val destination = ArrayList<Pair<String, Pair<CompiledUnnestField, Expression>>>()

        // A source column that does not resolve skips the field. A resolved column that is not a
        // plain Column fails the check with IllegalStateException.
        unnestFields.forEach {
            sourceResolveTable.getSourceColumn(node.sourceColumn.name)?.let { column ->
                check(column is Column)
                val functionCall = DBDesignQueries.unnestSingleField(
                    it.jsonPath,
                    node.declaration.expandArray,
                    it.field.type,
                    column,
                    functionProvider
                )

                val columnName = column.physicalName
                destination.add(columnName to (it to functionCall))
            }
        }

        // The new expressions are grouped by physical column name. LinkedHashMap keeps them in
        // unnest-field order within each column.
        val newColumns = LinkedHashMap<String, MutableList<Pair<CompiledUnnestField, Expression>>>()
        destination.forEach { (columnName, pair) ->
            newColumns.getOrPut(columnName) { mutableListOf() }.add(pair)
        }

        // With nothing to extract, the source is copied as is and no sample limit is applied.
        val query = if (newColumns.isEmpty()) {
            sourceTableName.addMetaAndSelect(sourceColumns)
        } else {
            // Tracks the select-list position recorded for each array to expand
            var offset = 0
            // Trace with M meta columns: offset starts at M+1. Column c1 bumps it to M+2. An
            // expression after c1 is recorded as M+2, and offset then becomes M+3. Each recorded
            // value equals the expression's zero-based index in the list of meta columns, row
            // number and columns.
            offset = MetaColumnUtils.getMetaColumnsSize(true) + 1
            val columns = sourceColumns
                .filterNot {
                    // The source row id is dropped because SYSTEM_ROW_NUMBER_FUNCTION is placed
                    // ahead of the columns instead.
                    it.physicalName == "SYSTEM_ROW_ID"
                }
                .flatMap { c ->
                    val newColumnsToEmit = newColumns[c.physicalName]
                    offset++
                    val additionalExpressions =
                        if (newColumnsToEmit != null) {
                            newColumnsToEmit.map { (unnestField, expr) ->
                                if (node.declaration.expandArray) {
                                    arraysToExpand.add(offset to unnestField.field.type)
                                }
                                offset++
                                expr
                            }
                        } else {
                            emptyList()
                        }

                    listOf(c) + additionalExpressions
                }

            val selectColumns =
                MetaColumnUtils.defaultValues() + SYSTEM_ROW_NUMBER_FUNCTION + columns

            // The recorded positions and field types tell the provider which select items to
            // expand into rows. The result is capped at the sample size because expansion can
            // multiply rows.
            functionProvider.expandArraysQuery(
                arraysToExpand,
                sourceTableName,
                selectColumns,
                nodeTable.filterOutIdColumns()
            ).limit(flowSettings.sample().samplingSizeOrDefault)
        }
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    /**
     * Turns the selected columns into rows, keeping the old columns unchanged. Old columns that do
     * not resolve, or resolve to something other than a plain Column, are dropped.
     */
    private fun executeUnpivotNode(
        sourceInfo: SourceInfo,
        node: DeclaredUnpivotNode,
        nodeTable: Table,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val sourceTableName = sourceInfo.component3()
        val sourceResolveTable = sourceInfo.component5()

        val columnsToBecomeRows = unpivotNodeGetColumns(node, sourceResolveTable)
        val oldColumns = node
            .oldColumns
            .map { sourceResolveTable.getSourceColumn(it.name) }

        val sourceColumnNamesToBeUnchanged = oldColumns
            .map { it as? Column }

        // With no columns to unpivot, the kept columns are copied with a fresh row number and no
        // limit. Otherwise the unpivot query is capped at the sample size, because it multiplies
        // rows.
        val query =
            if (columnsToBecomeRows.isEmpty()) {
                val columns = buildList {
                    add(SYSTEM_ROW_NUMBER_FUNCTION)
                    addAll(sourceColumnNamesToBeUnchanged.filterNotNull())
                }
                sourceTableName.addMetaAndSelect(columns)
            } else {
                val unpivotTable = DBDesignQueries.unpivotQuery(
                    columnsToBecomeRows,
                    sourceColumnNamesToBeUnchanged.filterNotNull(),
                    sourceTableName,
                    node.valueColumnType,
                    nodeTable,
                    true
                )

                unpivotTable.limit(flowSettings.sample().samplingSizeOrDefault)
            }

        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    /**
     * Adds one window expression column. The row number is rebuilt in the window's order and the
     * query is ordered the same way, so preview row ids follow the window ordering.
     */
    private fun executeWindowExpressionNode(
        sourceInfo: SourceInfo,
        node: DeclaredWindowExpressionNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val sourceTableName = sourceInfo.component3()
        val sourceColumns = sourceInfo.component4()
        val sourceResolveTable = sourceInfo.component5()
        val sourcePhysicalSchema = sourceInfo.component6()

        val (expr, orderBy) = windowNodeProcessing(node, sourceResolveTable)
        val columns = node.newField.putInCorrectPosition(
            sourceColumns,
            expr,
            sourcePhysicalSchema,
            true
        )

        val selectColumns = setupNewSystemRowNumberForSourceColumns(columns, orderBy)

        val query = sourceTableName.addMetaAndSelect(selectColumns)
            .orderBy(orderBy)

        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }


    // Waits for the table with schema of every source node inside a local tracing span.
    private suspend fun Sequence<DeclaredNodeReference>.getSourcesInfo(
        node: CompiledNode,
        nodeProcessingStorage: NodeProcessingStorage
    ): Sequence<SourceInfo> {
        // The span's operation name is taken from the caller's stack frame, and its description is
        // the node's text.
        val operation = Throwable().stackTrace[1].let { "${it.className}.${it.methodName}" }
        val description = node.toString()
        val current = AtomicReference<ISpan?>(SentryReporter.currentSpan.get())
        // A finished current span cannot take children, so it is discarded. A new transaction is
        // then started instead of a child span.
        if (current.get()?.isFinished == true) {
            SentryReporter.logger.debug(
                DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure(current, description)
            )
            current.set(null)
        }
        val parentSpan: ISpan? = current.get()
        val span = parentSpan?.startChild(operation, description) ?: Sentry.startTransaction(operation, description)
        val spanName = span.let {
            when (it) {
                is ITransaction -> it.name
                else -> it.description.orEmpty()
            }
        }
        SentryReporter.logger.debug(DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure2("span", span, spanName))
        // The previous current span is restored on both the success path and the failure path, so
        // spans do not leak into later calls on this context.
        val previousSpan = SentryReporter.currentSpan.get()
        SentryReporter.currentSpan.set(span)
        val sourcesInfo = try {
            try {
                // Inputs are awaited one by one, each with its own WAIT_SCHEMA_TIMEOUT, before the
                // span closes. A timeout throws and aborts the whole lookup. Conversion to
                // SourceInfo runs lazily on each iteration of the returned sequence.
                mapTo(ArrayList<TableWithSchema>()) {
                    withTimeout(GarrovioDesignRunTimeouts.WAIT_SCHEMA_TIMEOUT) {
                        waitTableWithSchema(it, nodeProcessingStorage)
                    }
                }
                    .asSequence()
                    .map {
                        with(it) {
                            sourceInfoOf(this)
                        }
                    }
            } catch (e: Exception) {
                // Only Exception subclasses are recorded on the span and sent to Sentry. The outer
                // catch handles any Throwable, and only restores the span and finishes it before
                // rethrowing.
                span.setThrowable(e)
                span.status = SpanStatus.INTERNAL_ERROR
                Sentry.captureException(e)
                throw e
            }
        } catch (e: Throwable) {
            SentryReporter.logger.debug(DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure4("span", span, spanName))
            SentryReporter.currentSpan.set(previousSpan)
            span.finish()
            throw e
        }
        SentryReporter.logger.debug(DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure3("span", span, spanName))
        SentryReporter.currentSpan.set(previousSpan)
        span.finish()
        return sourcesInfo
    }

    /**
     * Builds two resolve tables from one schema: one over the raw table and one over a prefixed
     * alias. The source columns come from the alias with id and meta columns removed, so builders
     * select through the alias by default.
     */
    private fun sourceInfoMap(
        sourceTable: Table,
        physicalSchema: PhysicalTableSchema,
        nodeReference: DeclaredNodeReference
    ): SourceInfo {
        val preGraphviz = buildResolveTable(physicalSchema, sourceTable)

        val sourceTableAlias = TableReference(sourceTable, "FRD_" + sourceTable.nonQuotedTableName)
        val preGraphvizWithAlias = sourceTableAlias.filterOutIdMetaColumns()
        val postGraphviz = buildResolveTable(physicalSchema, sourceTableAlias)

        return SourceInfo(
            sourceTable,
            preGraphviz,
            sourceTableAlias,
            preGraphvizWithAlias,
            postGraphviz,
            physicalSchema,
            nodeReference.nodeId
        )
    }

    /**
     * Waits for the referenced node's table and schema. It then rewrites names in the given SQL
     * against that table, the alias and its non-preview fields, and uses this manager's own
     * processing storage.
     */
    internal suspend fun processSQL(
        nodeReference: DeclaredNodeReference,
        nodeAlias: String,
        sql: String
    ): String =
        waitTableWithSchema(nodeReference, nodeProcessingStorage)
            .let { (table, physicalSchema) ->
                sql.replaceNames(
                    table,
                    nodeAlias,
                    connectorProvider.designTimeDB.db,
                    physicalSchema.nonPreviewFields
                )
            }


    /**
     * Performs one lookup plus up to three delayed retries. If all four lookups return null, the
     * counter reaches 4 and WaitSchemaExceedLimit is thrown. The first lookup that returns a
     * schema is returned immediately.
     */
    @Throws(WaitSchemaExceedLimit::class)
    internal suspend fun fetchTableSchema(nodeReference: DeclaredNodeReference): TableWithSchema {
        var schema = designRunTableManager.getTableWithSchemaOrNull(flowId, nodeReference)
        var schemaRetriesCount = 0
        // poll until the schema is available, giving up after a few attempts
        while (schema == null) {
            if (++schemaRetriesCount > 3) {
                val msg = "Wait schema exceed iterations limit: ${nodeReference.nodeId}"
                logger.info { msg }
                throw WaitSchemaExceedLimit(msg)
            }
            logger.warn { "Wait schema (was null): ${nodeReference.nodeId}" }
            delay(GarrovioDesignRunTimeouts.DESIGN_WAIT_SCHEMA_DELAY)
            schema = designRunTableManager.getTableWithSchemaOrNull(flowId, nodeReference)
        }
        return schema
    }

    /**
     * The stored schema is returned at once only when the node is not being processed. While it is
     * processing, the caller waits for the in-progress run instead of taking the stored schema.
     */
    private suspend fun waitTableWithSchema(
        nodeReference: DeclaredNodeReference,
        nodeProcessingStorage: NodeProcessingStorage,
    ): TableWithSchema {
        val isNodeProcessingNow = nodeProcessingStorage.isProcessing(nodeReference.nodeId)
        val schema = designRunTableManager.getTableWithSchemaOrNull(flowId, nodeReference)
        if (!isNodeProcessingNow && schema != null) {
            return schema
        }

        // otherwise take the first table schema delivered by the waiting flow
        val schemaFlow: Flow<TableWithSchema?> = WaitTableWithSchemaFlow(
            flow(DesignNodeQueryManagerWaitTableWithSchemaClosure2(nodeReference, nodeProcessingStorage)),
            this,
            nodeReference,
        )
        // first suspends until the flow emits. A null emission throws IllegalArgumentException,
        // and a flow that completes without emitting makes first throw NoSuchElementException.
        return requireNotNull(schemaFlow.first())
    }

    private fun sortedNodeData(
        graph: CompiledGraph,
        nodeId: NodeId,
    ) = graph.nodeDataSortsById(nodeId)

    /**
     * Gives one filtered aggregate per aggregation for a single pivot value, in aggregation order.
     */
    private fun pivotColumnsFilters(
        node: DeclaredPivotNodeValuesAreColumns,
        sourceResolveTable: ResolveTable,
        tableWithAlias: TableReference,
        valuesAsColumns: DeclaredColumnValues,
        flowSettings: FlowSettings,
        expressionCompiler: ExpressionCompiler,
        value: CompiledField,
    ) = node.aggregations.map { aggregation ->
        constructPivotFilter(
            sourceResolveTable,
            tableWithAlias,
            valuesAsColumns,
            value,
            aggregation,
            flowSettings,
            expressionCompiler,
        )
    }

    /**
     * Builds one pivot row insert. The select holds the row number ordered by the group-by, then
     * the group columns, then that row's aggregates. It is grouped by the group columns and
     * ordered by the group-by.
     */
    private fun pivotRowsInsert(
        previewTable: Table,
        tableWithAlias: TableReference,
        oldColumns: List<Expression>,
        orderBy: List<OrderByExpr>,
        aggregatedExpression: List<Expression>,
    ): DesignDBInsertStatement {
        val toSelect = buildList<Expression> {
            add(systemRowNumberFunctionWithOrder(orderBy))
            addAll(oldColumns)
            addAll(aggregatedExpression)
        }
        return DesignDBInsertStatement(
            tableTo = previewTable,
            insertQuery = tableWithAlias.addMetaAndSelect(toSelect)
                .groupBy(oldColumns)
                .orderBy(orderBy),
        )
    }

    private fun subflowTableAndColumnNode(node: DeclaredSubflowDestinationNode) =
        DeclaredNodeReference(
            nodeId = node.id,
            hashId = node.hashId,
        )

    /**
     * Selects one union input into the shared table. Each provided field missing from this input
     * becomes Null, and castQuery casts it to the preview field's type.
     */
    private fun unionInsert(
        tablesUnionInfo: Map<NodeId, Map<String, CompiledField>>,
        previewTable: Table,
        node: DeclaredUnionNode,
        index: Int,
        sourceInfo: SourceInfo,
    ): DesignDBInsertStatement {
        val (_, _, tableWithAlias, _, sourceResolveTable, _, nodeId) = sourceInfo
        val unionInfo = requireNotNull(tablesUnionInfo[nodeId]) {
            "$nodeId not found in tablesUnionInfo: $tablesUnionInfo"
        }

        val selectColumnsMap = unionInfo.mapValues {
            sourceResolveTable.getSourceColumn(it.value.name) ?: Null
        }
        // Row numbers start at index times the default sample size. For example, with a sample
        // size of 500 the third input (index 2) starts at 1000, so the inputs stay apart as long
        // as no input has more rows than that size.
        val selectColumns = listOf(
            systemRowNumberFunctionWithOffset(
                index * GarrovioConfig.sampling.defaultSampleSize,
            ),
        ) + node.previewFields.map { fromCastToColumn ->
            DBDesignQueries.castQuery(selectColumnsMap, fromCastToColumn)
        }

        return DesignDBInsertStatement(
            tableTo = previewTable,
            insertQuery = tableWithAlias.addMetaAndSelect(selectColumns),
        )
    }

    /**
     * Unpacks the table, schema and node reference and builds the aliased SourceInfo from them.
     */
    private fun sourceInfoOf(schema: TableWithSchema): SourceInfo {
        val (sourceTable, physicalSchema, nodeReference) = schema
        return sourceInfoMap(sourceTable, physicalSchema, nodeReference)
    }
}
