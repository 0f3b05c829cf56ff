/*
 * Turns each node of a job run into a SQL query over the job run tables of its inputs. nodeQuery
 * builds a RuntimeNodeQueryContext and hands it to a RuntimeNodeQueryDispatcher built on this
 * manager, which picks the query for the node; executeNode then runs that query into the node's
 * table. The per-node methods read their inputs through sourceInfos or singleSourceInfo, which
 * look each input's out table up in jrTableManager and give it aliased, with a resolve table that
 * maps field names to columns. State is shared between calls in subflowInputTables: a subflow node
 * must be processed before its subflow sources, since it is what registers their input table. A
 * materialized node has two tables, the one its query fills and one with the _out suffix that
 * later nodes read.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderedUnion
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.StandardizeQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.RemoveDuplicatesQuery
import ai.garrovio.backend.db.common.sqlBuilder.select
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.ColumnSet
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.common.ResolveTableBuilder
import ai.garrovio.backend.dataflow.processing.common.buildResolveTable
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.expression.buildFilterQuery
import ai.garrovio.backend.dataflow.processing.expression.constructPivotFilter
import ai.garrovio.backend.dataflow.processing.expression.nestColumn
import ai.garrovio.backend.dataflow.processing.expression.unpivotNodeGetColumns
import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.connection.IdentifierManager
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.Alias
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithNull
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Union
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.db.common.sqlBuilder.setupNewSystemRowNumberForSourceColumns
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.introspection.kind.enums.FilterMode
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.utils.StringUtils
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

/**
 * Builds the SQL of the nodes of the job run [jobRunId]: each node's query reads the job run tables of the
 * nodes it depends on (see [JobRunTableManager]) and gives the rows of its own table, all rows, not a sample.
 * The file sources read the tables their files were imported to ([dataImageManager]).
 */
class RuntimeNodeQueryManager(
    private val jobRunId: JobRunId,
    private val dataImageManager: DataImageManager,
    private val jrTableManager: JobRunTableManager,
    private val databaseMetaFetcher: SuspendDatabaseMetaFetcher,
    private val runtimeTemporaryMemoryProvider: RuntimeTemporaryMemoryProvider,
    private val json: Json,
) : NodeQueryManager() {
    /** The input tables of the subflow nodes, by the subflow source nodes that read them. */
    private val subflowInputTables = ConcurrentHashMap<NodeId, JobRunTableReference>()

    /** The table a node's query writes (for a materialized node: its input). */
    fun getInTableIdForCompiledNode(node: CompiledNode): JobRunTableReference = JobRunTableReference(jobRunId, node.id)

    /** The table the nodes after [node] read: a materialized node's own result table, otherwise the node's table. */
    fun getOutTableIdForCompiledNode(node: CompiledNode): JobRunTableReference =
        if (node is DeclaredMaterializedNode) JobRunTableReference(jobRunId, NodeId(node.id.id + OUT_TABLE_SUFFIX))
        else getInTableIdForCompiledNode(node)

    /** The query filling [nodeTable] with the rows of [node]; null when the node has none to give. */
    suspend fun nodeQuery(compiledGraph: CompiledGraph, node: CompiledNode, nodeTable: Table, connector: Connector): Query? {
        // editableSourceData prefers the temporary memory, so an empty list held there means no
        // query, even when the node declares rows.
        if (node is DeclaredEditableSourceNode && editableSourceData(node).isEmpty()) return null
        // The flow settings are those updated for this connector, the same ones executeNode passes
        // to the runtime executor.
        val context = RuntimeNodeQueryContext(
            graph = compiledGraph,
            node = node,
            nodeTable = nodeTable,
            connector = connector,
            expressionCompiler = connector.expressionCompiler,
            db = connector.db,
            dependsOn = compiledGraph.getDependsOnDeclared(node.dependsOn).asSequence(),
            flowSettings = compiledGraph.updatedFlowSettings(connector),
        )
        // A dispatcher is built per call; it holds no state of its own beyond this manager.
        return RuntimeNodeQueryDispatcher(this).query(context)
    }

    /** Fills [nodeTable] with the rows of [node] (a local job run computes node after node). */
    suspend fun executeNode(compiledGraph: CompiledGraph, node: CompiledNode, nodeTable: Table, connector: Connector) {
        // No query means nothing is executed, and the node's table is left as it is.
        val query = nodeQuery(compiledGraph, node, nodeTable, connector) ?: return
        DBRuntimeExecutor.executeNodeRuntime(
            connector, node.declaration, compiledGraph.updatedFlowSettings(connector), nodeTable, query, json,
        )
    }

    /**
     * The rows the materialized [node] writes to its result table: those of its own table, which in an outside
     * database is the subquery of the node's query, named after that table.
     */
    suspend fun executeMaterializedNodeOut(node: DeclaredMaterializedNode): Query {
        // byName reads the node's input table by its name, which in an outside database is the
        // subquery of the node's query.
        val info = sourceInfo(getInTableIdForCompiledNode(node), node.id, byName = true)
        return info.aliased.selectRow(info.sourceColumns)
    }

    /**
     * The keys a destination is merged on (the source's and the target's) and the table merged from. The graph
     * declares no unique key for destinations, so there are none and the rows are inserted; the table is the
     * destination's own.
     */
    fun compileDestinationUniqueKeys(
        destinationNode: DeclaredDatabaseDestinationNode,
        graph: CompiledGraph,
        identifierManager: IdentifierManager,
    ): Triple<Expression?, Expression?, Table> {
        // The first two parts of the Triple are the source and target keys, both null here, and
        // the third is the destination table built from the data source's table, schema and
        // catalog names.
        val dataSource = destinationNode.dataSource
        return Triple(null, null, Table(DBUnitPath(dataSource.tableName, dataSource.schemaName, dataSource.catalogName, dataSource.type)))
    }

    suspend fun getDatabaseSourceTable(node: DeclaredDatabaseSourceNode, identifierManager: IdentifierManager): Table {
        // Fails with IllegalArgumentException, naming the node, when the source has no table
        // chosen.
        val request = requireNotNull(node.declaration.connectorMetaRequest) { "No database table chosen for ${node.nodeReference.display()}" }
        // The fetcher may answer with several entries; the first that carries meta is used, and
        // none at all fails the same way.
        val meta = requireNotNull(databaseMetaFetcher.databaseMetaByConnector(request).firstNotNullOfOrNull { it.meta }) {
            "No database meta for $request"
        }
        // The external table is made from the fetched meta under the node's display name.
        return jrTableManager.tableManager.createTableForExternalTable(node.nodeReference.display(), meta, identifierManager)
    }

    suspend fun getFileSourceTable(isLocalEmbeddedDB: Boolean, node: DeclaredFileSourceNode): Table =
        dataImageManager.getFileContentTable(isLocalEmbeddedDB, node.dataImage.id)

    /** A source's rows: the columns it imports, converted to the types of its table; a database source's filter applied. */
    fun executeSourceNode(
        node: DeclaredSourceNode,
        sourceTable: Table,
        nodeTable: Table,
        db: Database,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query {
        // Only a database source narrows the columns to its imported fields; any other source
        // keeps every column of its table except the id and meta columns, system row id included.
        val isDatabase = node is DeclaredDatabaseSourceNode
        val imported = node.importedFields.mapTo(HashSet()) { it.name }
        val sourceColumns = sourceTable.filterOutIdMetaColumns(filterSystemRowId = true).filter { !isDatabase || it.logicalName in imported }
        // sourceToDestColumns converts the chosen source columns to the types of the node table's
        // columns.
        val columns = sourceToDestColumns(flowSettings, node, sourceColumns, nodeTable.filterOutIdMetaColumns(), db, expressionCompiler)
        // The filter is resolved against the imported fields' names and compiled on the source
        // table itself, not an alias, because the query selects from that table directly.
        val filter = (node as? DeclaredDatabaseSourceNode)?.filter?.parsedExpression?.let {
            val resolveTable = ResolveTableBuilder.build(node.importedFields.map { field -> field.name }, sourceColumns)
            DBDesignQueries.equalCondition(expressionCompiler.toSqlExpression(resolveTable, sourceTable, it, flowSettings).expression)
        }
        return sourceTable.selectRow(columns, whereBuilder = filter)
    }

    fun executeEditableSourceNode(node: DeclaredEditableSourceNode, nodeTable: Table): Query {
        // zip stops at the shorter side: a row of three values for two imported fields gives two
        // literals, each typed by its field.
        val rows = editableSourceData(node).map { row ->
            row.zip(node.importedFields).map { (value, field) -> DBDesignQueries.literalValueQuery(value, field.type) }
        }
        return DBDesignQueries.valuesQuery(rows, nodeTable, false)
    }

    suspend fun executeAddExpressionFieldNode(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredAddExpressionFieldNode,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query {
        // Fails unless the node has exactly one input.
        val info = singleSourceInfo(dependsOn)
        return DBDesignQueries.addExpressionQuery(
            physicalSchema = info.physicalSchema,
            node = node,
            expressionCompiler = expressionCompiler,
            resolveTable = info.aliasedResolveTable,
            sourceTable = info.aliased,
            flowSettings = flowSettings,
            sourceColumns = info.sourceColumns,
            nodeTable = nodeTable,
            isDesignTime = false,
        )
    }

    suspend fun executeFilterNode(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredFilterNode,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query {
        val info = singleSourceInfo(dependsOn)
        val expression = node.filterExpression.parsedExpression
        // A missing expression or the DoNothing mode passes the input rows through unchanged.
        if (expression == null || node.mode == FilterMode.DoNothing) {
            return info.aliased.selectRow(info.sourceColumns)
        }
        return buildFilterQuery(
            expressionCompiler = expressionCompiler,
            resolveTable = info.aliasedResolveTable,
            sourceTable = info.aliased,
            parsedExpression = expression,
            flowSettings = flowSettings,
            node = node,
            sourceColumns = info.sourceColumns,
            nodeTable = nodeTable,
            isDesignTime = false,
        )
    }

    suspend fun executeGroupByNode(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredGroupByNode,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query = with(singleSourceInfo(dependsOn)) {
        // Group-by fields that do not resolve to a column are dropped.
        val groupBy = node.groupBy.mapNotNull { aliasedResolveTable.getSourceColumn(it.name) }
        // Only sort entries that name an aggregation are passed on as aggregation sorts; the rest
        // become fieldsToOrderBy.
        val aggregationsToOrderBy = node.sortBy.filter { it.targetAggregation != null }
        // Each aggregation compiles to an SQL expression with its field; a missing parsed
        // expression compiles as TypedEmpty, and unzip keeps both lists in the same order.
        val (aggregatedExpressions, aggregatedFields) = node.aggregationColumns.map { (field, value) ->
            expressionCompiler.toSqlExpression(
                resolveTable = aliasedResolveTable,
                sourceTable = aliased,
                expr = value.parsedExpression ?: TypedEmpty,
                flowSettings = flowSettings,
                aggregationConfig = DBDesignQueries.orderByAggregationConfig(sourceTable = aliased),
            ).expression to field
        }.unzip()
        val fieldsToOrderBy = node.sortBy.mapNotNull { it.toCompiledSortBy() }.toOrderByExpr(aliasedResolveTable)
        DBDesignQueries.aggregationToGroupByQuery(
            aggregationsToOrderBy = aggregationsToOrderBy,
            sourceTable = aliased,
            groupBy = groupBy,
            aggregatedFields = aggregatedFields,
            aggregatedExpressions = aggregatedExpressions,
            fieldsToOrderBy = fieldsToOrderBy,
            nodeTable = nodeTable,
            isDesignTime = false,
        )
    }

    suspend fun executeJoinNode(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredJoinNode,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query {
        val infos = sourceInfos(dependsOn)
        // first throws NoSuchElementException when no input carries the main or joining node's
        // reference id.
        val main = infos.first { it.sourceNode == node.mainTable.referenceId }
        val joining = infos.first { it.sourceNode == node.joiningTable.referenceId }
        // The aliases main and joining keep the two sides' columns apart in the join conditions
        // and the selection.
        val mainTable = Alias(main.sourceTable, "main")
        val joiningTable = Alias(joining.sourceTable, "joining")
        val mainResolveTable = buildResolveTable(main.physicalSchema, mainTable)
        val joiningResolveTable = buildResolveTable(joining.physicalSchema, joiningTable)
        // Each join pair compiles its main expression against the main side and its joining
        // expression against the joining side.
        val joinColumns = node.joiningTable.joinColumns.map { (mainExpression, joiningExpression) ->
            expressionCompiler.toSqlExpression(mainResolveTable, mainTable, mainExpression.parsedExpression ?: TypedEmpty, flowSettings).expression to
                expressionCompiler.toSqlExpression(joiningResolveTable, joiningTable, joiningExpression.parsedExpression ?: TypedEmpty, flowSettings).expression
        }
        val mainColumns = mainTable.columns.associateBy { it.physicalName }
        val joiningColumns = joiningTable.columns.associateBy { it.physicalName }
        // Field name to column of that side, through the field's system name as the physical
        // column name; null where the side has no such column.
        val mainByName = main.physicalSchema.nonPreviewFields.associate { it.name to mainColumns[it.systemName] }
        val joiningByName = joining.physicalSchema.nonPreviewFields.associate { it.name to joiningColumns[it.systemName] }
        // In a right join every joining row is kept while the main side may be null, so the row id
        // comes from the joining side; otherwise from the main side.
        val systemRowIdColumn = if (node.joiningTable.joinKind == JoinKind.RIGHT) joiningColumns[SYSTEM_ROW_ID] else mainColumns[SYSTEM_ROW_ID]
        // Each output field comes from the side its first table node names, looked up by its old
        // name; fields found on neither side are dropped, and the row id goes first.
        val destinationColumns = listOfNotNull(systemRowIdColumn) + node.previewFields.filterNot { it.isPreviewOnly }.mapNotNull { field ->
            if (field.firstTableNodeId() == node.mainTable.referenceId) mainByName[field.oldName] else joiningByName[field.oldName]
        }
        // New row numbers follow the order of the kept row id.
        val toSelect = setupNewSystemRowNumberForSourceColumns(
            destinationColumns, listOfNotNull(systemRowIdColumn?.let { OrderWithNull.fromColumn(it) }),
        )
        // A full join is built by DBDesignQueries.fullJoin; every other kind uses the builder's
        // join with the compiled pairs as conditions.
        return when (node.joiningTable.joinKind) {
            JoinKind.FULL -> DBDesignQueries.fullJoin(mainTable, joiningTable, joinColumns, toSelect, nodeTable)
            else -> mainTable.join(joiningTable, node.joiningTable.joinKind, joinColumns.toTypedArray()).selectRow(toSelect)
        }
    }

    /** The query of a native SQL node, its references to the nodes it reads replaced by their job run tables. */
    suspend fun executeNativeSQLNode(nodeTable: Table, node: DeclaredNativeSQLNode, db: Database): Query {
        val sql = node.sql
        // Each replacement expands into text pairs for the physical table of the node it names; in
        // toMap a later duplicate key overwrites an earlier one.
        val replacements = sql.replacements.flatMap { replacement ->
            val physical = jrTableManager.getPhysicalTable(JobRunTableReference(jobRunId, replacement.nodeId))
            replacement.toList(db, physical.table, physical.physicalTableSchema)
        }.toMap()
        return DBDesignQueries.buildCustomQuery(StringUtils.applySQLReplacements(sql.internalSQL, replacements), nodeTable)
    }

    suspend fun executeNestArrayNode(
        dependsOn: Sequence<CompiledNode>,
        node: DeclaredNestArrayNode,
        expressionCompiler: ExpressionCompiler,
    ): Query = with(singleSourceInfo(dependsOn)) {
        // Fields that do not resolve are left out of the array.
        val fieldsToNest = node.fieldsToNest.mapNotNull { aliasedResolveTable.getSourceColumn(it.name) }.toTypedArray()
        val newColumn = expressionCompiler.functionProvider.jsonArray(fieldsToNest)
        // putInCorrectPosition places the new column among the source columns where the new field
        // belongs in the schema.
        aliased.selectRow(node.newField.putInCorrectPosition(sourceColumns, newColumn, physicalSchema, false))
    }

    suspend fun executeNestObjectNode(
        dependsOn: Sequence<CompiledNode>,
        node: DeclaredNestObjectNode,
        expressionCompiler: ExpressionCompiler,
    ): Query = with(singleSourceInfo(dependsOn)) {
        val newColumn = nestColumn(physicalSchema, node, aliasedResolveTable, expressionCompiler)
        aliased.selectRow(node.newField.putInCorrectPosition(sourceColumns, newColumn, physicalSchema, false))
    }

    suspend fun executePivotNodeValuesAreColumns(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredPivotNodeValuesAreColumns,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query = with(singleSourceInfo(dependsOn)) {
        // A group-by field that does not resolve becomes a Null literal, so the columns keep their
        // positions.
        val oldColumns = node.groupBy.map { aliasedResolveTable.getSourceColumn(it.targetColumn.name) ?: Null }
        val orderBy = node.groupBy.toOrderByExpr(aliasedResolveTable)
        val values = node.valuesAsColumns.values
        // No values and loading not disabled gives one Null placeholder column; otherwise each
        // value gets a column per aggregation, values outer, e.g. 2 values and 3 aggregations give
        // 6 columns v1a1, v1a2, v1a3, v2a1, v2a2, v2a3.
        val valueColumns = if (values.isEmpty() && !node.noValueLoading) listOf(Null) else values.flatMap { value ->
            node.aggregations.map { aggregation ->
                constructPivotFilter(aliasedResolveTable, aliased, node.valuesAsColumns, value, aggregation, flowSettings, expressionCompiler)
            }
        }
        // Rows are grouped and ordered by the group-by columns.
        aliased.selectRow(oldColumns + valueColumns)
            .groupBy(oldColumns)
            .orderBy(orderBy)
    }

    suspend fun executePivotNodeValuesAreRows(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredPivotNodeValuesAreRows,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query = with(singleSourceInfo(dependsOn)) {
        // Unresolved group-by fields become Null, as in the columns pivot.
        val oldColumns = node.groupBy.map { aliasedResolveTable.getSourceColumn(it.targetColumn.name) ?: Null }
        val orderBy = node.groupBy.toOrderByExpr(aliasedResolveTable)
        val values = node.valuesAsColumns.values
        // a row per aggregation: its label (when there are several), then its value for each pivoted value
        val aggregated = node.aggregations.map { aggregation ->
            val label = if (node.aggregations.size > 1) listOf(stringLiteral(aggregation.expression)) else emptyList()
            // Example: 2 aggregations over 3 values give two rows of 4 cells, a label and 3
            // values; one aggregation gives a single row of 3.
            val cells = if (values.isEmpty() && !node.noValueLoading) listOf(Null) else values.map { value ->
                constructPivotFilter(aliasedResolveTable, aliased, node.valuesAsColumns, value, aggregation, flowSettings, expressionCompiler)
            }
            label + cells
        }.ifEmpty { listOf(DBDesignQueries.nullValues(values.size)) }
        // OrderedUnion combines these rows with the group-by columns, adding totals when the node
        // asks for them, into the node table's columns without ids.
        OrderedUnion(aliased, aggregated, oldColumns, orderBy, false, node.addTotals, nodeTable.filterOutIdColumns()).orderBy(orderBy)
    }

    suspend fun executeRemoveDuplicatesNode(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredRemoveDuplicatesNode,
    ): Query = with(singleSourceInfo(dependsOn)) {
        // Checked fields that do not resolve to a plain column are dropped from the duplicate key.
        val groupByColumns = node.fieldsToCheck.mapNotNull { aliasedResolveTable.getSourceColumn(it.name) as? Column }
        RemoveDuplicatesQuery(sourceColumns, aliased, groupByColumns, false, nodeTable.filterOutIdColumns())
    }

    suspend fun executeSliceFieldsNode(dependsOn: Sequence<CompiledNode>, node: DeclaredSliceFieldsNode): Query =
        with(singleSourceInfo(dependsOn)) {
            // Maps each input field's name to its physical column name.
            val oldNameToPhysical = physicalSchema.nonPreviewFields.associate { it.name to it.systemName }
            val columns = aliased.columns.associateBy { it.physicalName }
            // The row id is kept first, then the non-preview fields by their old names; fields
            // without a column are dropped.
            val toSelect = listOfNotNull(columns[SYSTEM_ROW_ID]) +
                node.previewFields.filterNot { it.isPreviewOnly }.mapNotNull { columns[oldNameToPhysical[it.oldName]] }
            aliased.selectRow(toSelect)
        }

    suspend fun executeSortNode(dependsOn: Sequence<CompiledNode>, node: DeclaredSortNode): Query =
        with(singleSourceInfo(dependsOn)) {
            // Fields that cannot be resolved for sorting are handled by toOrderByExpr.
            val orderBy = node.sortBy.toOrderByExpr(aliasedResolveTable)
            // The row number is recomputed in the sort order, so it matches the rows' new order.
            aliased.selectRow(setupNewSystemRowNumberForSourceColumns(sourceColumns, orderBy)).orderBy(orderBy)
        }

    suspend fun executeStandardizeNode(
        dependsOn: Sequence<CompiledNode>,
        node: DeclaredStandardizeNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        isEmbedded: Boolean,
    ): Query = with(singleSourceInfo(dependsOn)) {
        val targetType = node.sourceColumn.type
        // Each artefact row's values are typed as the source column.
        val valuesCompiled = node.artefactData.map { values -> values.map { DBDesignQueries.literalValueQuery(it, targetType) } }
        // The cast requires the source column to resolve to a plain column; anything else makes it
        // throw.
        val columnCompiled = aliasedResolveTable.getSourceColumn(node.sourceColumn.name) as Column
        StandardizeQuery(sourceColumns, aliased, columnCompiled, valuesCompiled, false, nodeTable.filterOutIdColumns())
    }

    /** Inside a subflow, the source reads the input table of the subflow node running it. */
    suspend fun executeSubflowSourceNode(node: DeclaredSubflowSourceNode): Query {
        // Fails unless a subflow node running this source was processed first and registered its
        // input table.
        val inputTable = requireNotNull(subflowInputTables[node.id]) { "Subflow source ${node.id.display()} is not run by a subflow node" }
        val info = sourceInfo(inputTable, node.id)
        return info.aliased.selectRow(info.sourceColumns)
    }

    /** A subflow node's table gets its input as it is; the subflow's sources read it from there. */
    suspend fun executeSubflowNode(graph: CompiledGraph, node: DeclaredSubflowNode): Query {
        // Every subflow source of the inner graph is pointed at this node's own table, which gets
        // the node's input rows below.
        node.subflowCompiledGraph?.orderedNodes?.filterIsInstance<DeclaredSubflowSourceNode>()?.forEach {
            subflowInputTables[it.id] = getInTableIdForCompiledNode(node)
        }
        // The inputs are taken from the graph here rather than passed in, and exactly one is
        // required.
        val info = singleSourceInfo(graph.getDependsOnDeclared(node.dependsOn).asSequence())
        return info.aliased.selectRow(info.sourceColumns)
    }

    /** The inputs one after the other, each giving the union's columns it has (by name) and nulls for the others. */
    suspend fun executeUnionNode(dependsOn: Sequence<CompiledNode>, nodeTable: Table, node: DeclaredUnionNode): Query {
        // Each input gives one query; e.g. inputs A(x, y) and B(x) make B select x and NULL for y.
        val queries = sourceInfos(dependsOn).mapIndexed { index, info ->
            val columns = node.previewFields.filterNot { it.isPreviewOnly }.map { field ->
                DBDesignQueries.castQuery(
                    mapOf((field.oldName ?: field.name) to (info.aliasedResolveTable.getSourceColumn(field.oldName ?: field.name) ?: Null)), field,
                )
            }
            info.aliased.selectRow(columns)
        }
        // The queries are combined into the node table's columns without ids.
        return Union(queries, nodeTable.filterOutIdColumns())
    }

    suspend fun executeUnnestNode(
        dependsOn: Sequence<CompiledNode>,
        node: DeclaredUnnestNode,
        expressionCompiler: ExpressionCompiler,
    ): Query = with(singleSourceInfo(dependsOn)) {
        val functionProvider = expressionCompiler.functionProvider
        // A source column that does not resolve to a plain column, or no fields to unnest, leaves
        // the rows unchanged.
        val column = aliasedResolveTable.getSourceColumn(node.sourceColumn.name) as? Column
        val expand = node.declaration.expandArray
        val newColumns = column?.let {
            node.unnestFields.map { field ->
                field to DBDesignQueries.unnestSingleField(field.jsonPath, expand, field.field.type, it, functionProvider)
            }
        }.orEmpty()
        if (newColumns.isEmpty()) return@with aliased.selectRow(sourceColumns)
        val arraysToExpand = ArrayList<Pair<Int, FieldType>>()
        // the 1-based position in the selection of the column after the current one
        var offset = 1
        // Trace for source columns [a, j, b] with j unnested into f1 and f2: a ends at offset 2; j
        // at 3; f1 is recorded at 3, leaving 4; f2 at 4, leaving 5; b leaves 6, so selection a, j,
        // f1, f2, b has f1 at 3 and f2 at 4.
        val columns = sourceColumns.flatMap { sourceColumn ->
            offset++
            if (sourceColumn != column) listOf(sourceColumn)
            else listOf(sourceColumn) + newColumns.map { (field, expression) ->
                if (expand) arraysToExpand.add(offset to field.field.type)
                // Each new column follows the previous one, so the offset advances per column
                // added.
                offset++
                expression
            }
        }
        // The node table comes from the job run table manager, since this method gets none as a
        // parameter.
        val nodeTable = jrTableManager.getPhysicalTable(getInTableIdForCompiledNode(node)).table
        // expandArraysQuery is given the positions and types of the array columns to expand, empty
        // unless the node expands arrays.
        functionProvider.expandArraysQuery(
            arraysToExpand, aliased, columns, nodeTable.filterOutIdColumns(),
        )
    }

    suspend fun executeUnpivotNode(dependsOn: Sequence<CompiledNode>, nodeTable: Table, node: DeclaredUnpivotNode): Query =
        with(singleSourceInfo(dependsOn)) {
            // With nothing to unpivot, only the unchanged columns are selected.
            val columnsToBecomeRows = unpivotNodeGetColumns(node, aliasedResolveTable)
            // Old columns that do not resolve to a plain column are dropped.
            val unchanged = node.oldColumns.mapNotNull { aliasedResolveTable.getSourceColumn(it.name) as? Column }
            if (columnsToBecomeRows.isEmpty()) aliased.selectRow(unchanged)
            else DBDesignQueries.unpivotQuery(columnsToBecomeRows, unchanged, aliased, node.valueColumnType, nodeTable, false)
        }

    suspend fun executeWindowExpressionNode(dependsOn: Sequence<CompiledNode>, node: DeclaredWindowExpressionNode): Query =
        with(singleSourceInfo(dependsOn)) {
            // windowNodeProcessing gives the window expression and the order it is computed in.
            val (expression, orderBy) = windowNodeProcessing(node, aliasedResolveTable)
            val columns = node.newField.putInCorrectPosition(sourceColumns, expression, physicalSchema, false)
            // Row numbers follow the window's order.
            aliased.selectRow(setupNewSystemRowNumberForSourceColumns(columns, orderBy)).orderBy(orderBy)
        }

    /** A materialized node's input table gets the rows of its input as they are. */
    suspend fun executeMaterializedNode(dependsOn: Sequence<CompiledNode>): Query =
        with(singleSourceInfo(dependsOn)) { aliased.selectRow(sourceColumns) }

    /** A destination's rows: those of its input (its primitive columns only, when it says so). */
    suspend fun executeDestinationNode(dependsOn: Sequence<CompiledNode>, node: DeclaredDestinationNode): Query =
        with(singleSourceInfo(dependsOn)) {
            val declaration = node.declaration as? DestinationNode
            // With onlyPrimitiveColumns, only fields of primitive type are kept, plus the row id,
            // which is always kept.
            val columns = if (declaration?.onlyPrimitiveColumns == true) {
                val primitive = physicalSchema.nonPreviewFields.filter { it.type.isPrimitiveType() }.mapTo(HashSet()) { it.name }
                sourceColumns.filter { it.physicalName == SYSTEM_ROW_ID || it.logicalName in primitive }
            } else sourceColumns
            aliased.selectRow(columns)
        }

    suspend fun executeDatabaseDestinationNode(
        dependsOn: Sequence<CompiledNode>,
        nodeTable: Table,
        node: DeclaredDatabaseDestinationNode,
        db: Database,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Query = executeDestinationNode(dependsOn, node)

    /** A job run table holds the node's columns only, without the meta columns and row ids of design run tables. */
    private fun ColumnSet.selectRow(columns: List<Expression>, whereBuilder: Op? = null): Query = slice(columns).select(whereBuilder)

    /**
     * Temporary memory for the node wins over its declared data, even when empty.
     */
    private fun editableSourceData(node: DeclaredEditableSourceNode): List<List<Any?>> =
        runtimeTemporaryMemoryProvider.getTemporaryEditableSourceNodeMemory(node.id) ?: node.data


    /**
     * singleOrNull is null for zero inputs and for more than one, and both fail with
     * IllegalArgumentException listing the inputs.
     */
    private suspend fun singleSourceInfo(dependsOn: Sequence<CompiledNode>): SourceInfo =
        requireNotNull(sourceInfos(dependsOn).singleOrNull()) { "A single input is expected, got ${dependsOn.toList()}" }

    /**
     * Inputs are read from their out tables, so a materialized input is read from its _out table.
     */
    private suspend fun sourceInfos(dependsOn: Sequence<CompiledNode>): List<SourceInfo> =
        dependsOn.toList().map { sourceInfo(getOutTableIdForCompiledNode(it), it.id) }

    /**
     * How a node reads the job run table [reference]: under an alias, with its columns resolved by their names. A
     * table without a schema is read by its name, as is any table when [byName] (in an outside database, a node's own
     * table is the subquery of its name); else the table is read in its schema.
     */
    private suspend fun sourceInfo(reference: JobRunTableReference, nodeId: NodeId, byName: Boolean = false): SourceInfo {
        // The physical table and its schema come from the job run table manager.
        val physical: PhysicalTable = jrTableManager.getPhysicalTable(reference)
        val table = physical.table
        val schema = physical.physicalTableSchema
        // a job run reads the table itself (or, in an outside database, the subquery of its name)
        val aliased = TableReference(table, table.nonQuotedTableName, byName || table.schemaName == null)
        // The raw table, its resolve table, the alias, the alias's columns without id and meta
        // columns, the alias's resolve table, the schema and the node id.
        return SourceInfo(
            table,
            buildResolveTable(schema, table),
            aliased,
            aliased.filterOutIdMetaColumns(),
            buildResolveTable(schema, aliased),
            schema,
            nodeId,
        )
    }

    private companion object {
        val logger = KotlinLogging.logger {}

        /**
         * The physical name the row-id column is found by in joins, slices and destinations.
         */
        const val SYSTEM_ROW_ID = "SYSTEM_ROW_ID"
        /**
         * Appended to a materialized node's id to name its out table, e.g. n1 becomes n1_out.
         */
        const val OUT_TABLE_SUFFIX = "_out"
    }
}
