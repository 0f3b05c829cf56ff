/*
 * Loads design-time preview rows for a flow node from the design-time database and caches per-node
 * state so that later loads can fetch only some columns. rawTableData is the entry point: it
 * returns a non-empty cached raw table if one exists. Otherwise it finds or creates the node's
 * partial cache state, loads rows through loadTableData, and converts them with buildTableDataRaw.
 * getTableRows resolves the run table for the fetch id and its source row count. fetchTableData
 * then picks either a partial column set or the full preview fields, and loadTable queries the
 * database. If the row count no longer matches the cached state, loadTable discards that state and
 * reloads the full table.
 */
package ai.garrovio.backend.dataflow.processing.design.table

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.dataflow.processing.common.buildResolveTable
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.partial.TableDataPartialCacheState
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DatabaseDataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.TableColumnKeyCache
import ai.garrovio.core.table.TableColumnRaw
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_CPU_INTENSIVE
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.cache.DESIGN_TABLE_DATA_EXPIRE_AFTER_ACCESS
import ai.garrovio.types.cache.TABLE_COLUMNS_EXPIRE_AFTER_ACCESS
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache

import kotlinx.coroutines.withContext

/**
 * Holds three bounded caches; the partial-state cache is read by both the raw entry point and the
 * row loader, so invalidating a node affects both paths.
 */
class DesignTableLoader(
    private val flowId: FlowId,
    private val designRunTableManager: DesignRunTableManager,
    private val flowSettingsManager: FlowSettingsManager,
    connectorProvider: ConnectorProvider,
    private val databaseMetaFetcher: SuspendDatabaseMetaFetcher
) {
    /**
     * Every row query in this class, both partial and full, runs against this design-time
     * database.
     */
    private val internalUserTablesDB: Database = connectorProvider.designTimeDB.db

    /**
     * Keyed by fetch id and evicted by size or after a period without access; rawTableData treats
     * an empty cached entry the same as a miss.
     */
    internal val tableDataRawCache =
        Cache.Builder<FetchId, TableDataRaw>()
            .maximumCacheSize(GarrovioConfig.cache.designTableDataMaxCacheSize.toLong())
            .expireAfterAccess(DESIGN_TABLE_DATA_EXPIRE_AFTER_ACCESS)
            .build()

    internal val tableColumnsRawCache =
        Cache.Builder<TableColumnKeyCache, TableColumnRaw>()
            .maximumCacheSize(GarrovioConfig.cache.tableColumnsMaxCacheSize.toLong())
            .expireAfterAccess(TABLE_COLUMNS_EXPIRE_AFTER_ACCESS)
            .build()

    /**
     * Unlike the other caches, this one has no access expiry, so a node's state lasts until size
     * eviction or resetTableDataCache.
     */
    private val tableDataPartialCacheState =
        Cache.Builder<NodeId, TableDataPartialCacheState>()
            .maximumCacheSize(GarrovioConfig.cache.designTableDataMaxCacheSize.toLong())
            .build()

    suspend fun getTableRows(
        flowId: FlowId,
        declaredNode: CompiledNode,
        nodeSorts: Collection<CompiledSortBy>,
        fetchId: FetchId,
        fieldsToLoad: List<FieldInfo> = emptyList()
    ): TableData = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
        // Throws IllegalArgumentException when the fetch id has no run table for this flow, so
        // callers must register the run first.
        val tableDefinition = requireNotNull(designRunTableManager.getTableDefinition(flowId, fetchId)) {
            "No design run table for ${fetchId} of ${flowId.display()}"
        }
        val table = tableDefinition.table
        val resolveTable = buildResolveTable(tableDefinition.physicalSchema, table)

        // Only source nodes give a count; for any other node it is null, and loadTable then falls
        // back to the configured default sample size.
        val rowsCount = getRowsCount(declaredNode.declaration)
        val nodeDescription = declaredNode.toString()

        fetchTableData(
            flowId,
            fieldsToLoad,
            tableDefinition,
            resolveTable,
            table,
            nodeDescription,
            rowsCount,
            nodeSorts
        )
    }

    private suspend fun fetchTableData(
        flowId: FlowId,
        fieldsToLoad: List<FieldInfo>,
        tableDefinition: TableDefinition,
        resolveTable: ResolveTable,
        table: Table,
        nodeDescription: String,
        rowsCount: Long?,
        nodeSorts: Collection<CompiledSortBy>
    ): TableData {
        val flowSettings = flowSettingsManager.withExactFlowSettings(flowId)

        // A non-empty field list asks for partial loading, but a partial column query happens only
        // when the node also has cached state.
        val isPartialLoad = fieldsToLoad.isNotEmpty()
        val tableDataCacheState = tableDataPartialCacheState.get(tableDefinition.nodeId)
        // For example, with two fields and existing state, the column list is the row-id column
        // plus every column backing those two fields; without state, it is empty and all preview
        // fields are used.
        val (changedColumns, fields) = if (isPartialLoad && tableDataCacheState != null) {
            val requiredColumns = mutableListOf<Expression>()
            // The system row-id column always comes first in a partial column list; a table
            // without it makes requireNotNull throw.
            val rowIdColumn = requireNotNull(resolveTable.getSourceColumn("SYSTEM_ROW_ID"))
            requiredColumns.add(rowIdColumn)

            // Grouping by logical name lets one field pull in every physical column that carries
            // its name.
            val columnsByName = table.columns.groupBy { it.logicalName }

            fieldsToLoad.asSequence()
                .distinctBy(DesignTableLoaderFetchTableDataClosure2)
                .flatMap { columnsByName[it.name].orEmpty() }
                .distinct()
                .toCollection(requiredColumns)

            requiredColumns to fieldsToLoad
        } else {
            emptyList<Expression>() to tableDefinition.previewFields
        }

        // A null count stays null here and is replaced by the default sample size when the builder
        // is created.
        val rowsCountInt = rowsCount?.toInt()
        val tableDataBuilder = loadTable(
            tableDefinition, rowsCountInt, fields, isPartialLoad, changedColumns,
            nodeDescription, nodeSorts, resolveTable, flowSettings, table, tableDataCacheState
        )

        val tableData = tableDataBuilder.build()

        logTableBuild(tableData, nodeDescription, isPartialLoad)
        return tableData
    }

    private suspend fun loadTable(
        tableDefinition: TableDefinition,
        rowsCount: Int?,
        fields: List<FieldInfo>,
        isPartialLoad: Boolean,
        changedColumns: List<Expression>,
        nodeDescription: String,
        nodeSorts: Collection<CompiledSortBy>,
        resolveTable: ResolveTable,
        flowSettings: FlowSettings,
        table: Table,
        tableDataCacheState: TableDataPartialCacheState?
    ): TableDataBuilder {

        // The last argument falls back to the default sample size only when the row count is
        // unknown.
        val tableDataBuilder = TableDataBuilder(
            tableDefinition.fetchId,
            tableDefinition.nodeId,
            rowsCount,
            fields,
            rowsCount ?: GarrovioConfig.sampling.defaultSampleSize
        )

        // An empty column list is passed for full loads, so only partial loads restrict the
        // selected columns.
        val columns = if (isPartialLoad) changedColumns else emptyList()
        val orderBy = nodeSorts.toOrderByExpr(resolveTable)
        DBDesignExecutor.loadRowsToTableBuilder(
            nodeDescription,
            internalUserTablesDB,
            flowSettings,
            table,
            orderBy,
            columns,
            tableDataBuilder
        )

        // If rowsCount is different - then cachePartial state is broken, and we need to reload full table data
        if (isPartialLoad && (tableDataCacheState == null || tableDataBuilder.rowsCount != tableDataCacheState.getRowCount())) {
            // For example, if the cached state recorded 100 rows and this query returns 120, the
            // node's state is dropped and a full load follows; a missing state takes the same
            // path.
            resetTableDataCache(tableDefinition.nodeId)
            logger.info { "Cached table data has different rows count, load full table" }
            // The full reload uses a new builder with all preview fields and no column
            // restriction, and it replaces the partial result.
            val tableDataBuilder = TableDataBuilder(
                tableDefinition.fetchId,
                tableDefinition.nodeId,
                rowsCount,
                tableDefinition.previewFields,
                rowsCount ?: GarrovioConfig.sampling.defaultSampleSize
            )

            DBDesignExecutor.loadRowsToTableBuilder(
                nodeDescription,
                internalUserTablesDB,
                flowSettings,
                table,
                orderBy,
                emptyList(),
                tableDataBuilder
            )

            return tableDataBuilder
        }

        return tableDataBuilder
    }

    private fun logTableBuild(
        tableData: TableData,
        nodeDescription: String,
        partial: Boolean
    ) {
        val rows = tableData.previewRows.size
        val cols = tableData.previewCols.size
        val message = "TableBuild $nodeDescription: rows=$rows, cols=$cols, partial=$partial"
        // An empty preview is logged as a warning so that loads returning no rows are easy to
        // find.
        if (rows == 0) {
            logger.warn { message }
        } else {
            logger.info { message }
        }
    }

    private suspend fun getRowsCount(node: Node): Long? = when (node) {
        is SourceNode -> getRowsCount(node.dataImage)
        else -> null
    }

    /**
     * Drive images take their count from their main image; any other image type has no known
     * count.
     */
    internal suspend fun getRowsCount(dataImage: DataImage): Long? = when (dataImage) {
        is DatabaseDataImage -> databaseMetaFetcher.rowsCount(dataImage.connectorMetaRequest)
        is FileDataImage -> dataImage.schema.rowsCount
        is DriveDataImage -> getRowsCount(dataImage.mainDataImage)
        else -> null
    }

    suspend fun rawTableData(
        fetchId: FetchId,
        nodeId: NodeId,
        declaredNode: CompiledNode,
        nodeSorts: Collection<CompiledSortBy>
    ): TableDataRaw {
        // A non-empty cached raw table is returned before any state or database work.
        val cached = tableDataRawCache.get(fetchId)
        if (cached != null && cached.isNotEmpty()) {
            logger.info { "Cached table data $fetchId $nodeId will be sent" }
            return cached
        }
        val previewFields = declaredNode.previewFields
        // The flag is true only when the node already had state; otherwise a new state is stored,
        // so the node's first load is full and later loads can be partial.
        val tableDataCacheState =
            tableDataPartialCacheState.get(nodeId)?.let { true to it } ?: (false to TableDataPartialCacheState(nodeId).also { tableDataPartialCacheState.put(nodeId, it) })

        // A fetch id that is not registered produces an error table without a query, but the
        // result still goes through buildTableDataRaw.
        val fetchIdExists = designRunTableManager.checkFetchId(flowId, fetchId)
        val table =
            if (!fetchIdExists) {
                TableDataBuilder.errorTableData(nodeId)
            } else {
                loadTableData(tableDataCacheState.first, previewFields, nodeId, declaredNode, nodeSorts, fetchId, tableDataCacheState.second)
            }
        return buildTableDataRaw(
            usePartial = tableDataCacheState.first,
            nodeId = nodeId,
            table = table,
            previewFields = previewFields,
            declaredNode = declaredNode,
            nodeSorts = nodeSorts,
            fetchId = fetchId,
            tableDataCacheState = tableDataCacheState.second
        )
    }

    /**
     * After invalidation, the next rawTableData call for this node creates new state and does a
     * full load.
     */
    fun resetTableDataCache(nodeId: NodeId) {
        tableDataPartialCacheState.invalidate(nodeId)
    }

    /**
     * The conversion runs on the CPU-intensive dispatcher rather than the delayed-result
     * dispatcher used for database reads.
     */
    internal suspend fun buildTableDataRaw(
        usePartial: Boolean,
        nodeId: NodeId,
        table: TableData,
        previewFields: List<FieldInfo>,
        declaredNode: CompiledNode,
        nodeSorts: Collection<CompiledSortBy>,
        fetchId: FetchId,
        tableDataCacheState: TableDataPartialCacheState
    ): TableDataRaw = withContext(
        APP_DISPATCHERS_CPU_INTENSIVE,
        DesignTableLoaderBuildTableDataRawClosure2(
            table, usePartial, nodeId, tableDataCacheState,
            this, previewFields, declaredNode, nodeSorts, fetchId
        )
    )

    internal suspend fun loadTableData(
        usePartial: Boolean,
        previewFields: List<FieldInfo>,
        nodeId: NodeId,
        declaredNode: CompiledNode,
        nodeSorts: Collection<CompiledSortBy>,
        fetchId: FetchId,
        tableDataCacheState: TableDataPartialCacheState
    ): TableData =
        try {
            // Only fields whose status is meaningful are kept; if none remain in the partial
            // branch, getTableRows gets an empty list and falls back to a full load.
            with(previewFields.filterNot { it.statusNotMeaningful() }) {
                if (usePartial) {
                    // The "not changed" figure is the number of preview fields whose status is not
                    // meaningful, and "changed" is the number kept for reloading.
                    logger.debug { "Partial loading $nodeId (not changed ${previewFields.size - size}), changed: $size" }
                    getTableRows(flowId, declaredNode, nodeSorts, fetchId, this)
                } else {
                    val tableRows = getTableRows(flowId, declaredNode, nodeSorts, fetchId)
                    logger.debug { "Use full loading $nodeId, reset" }
                    // After a full load, the state is reset with the loaded columns of fields
                    // whose status is not meaningful, which gives later partial loads their
                    // baseline.
                    val nonChangingFields = previewFields.filter { it.statusNotMeaningful() }.mapTo(HashSet()) { it.id }
                    tableDataCacheState.resetState(tableRows.previewCols.filter { it.id in nonChangingFields })
                    tableRows
                }
            }
        } catch (e: Exception) {
            logger.error { "Error while fetching table rows: ${e.message}" }
            TableDataBuilder.errorTableData(nodeId)
        }

    companion object {
        /**
         * Shared by every instance, with the logger name taken from the enclosing class.
         */
        val logger: KLogger = KotlinLogging.logger {}
    }
}
