/*
 * Loads the data of a job run's graph nodes for display, either as a bounded block or as a
 * numbered page. Each request first turns an optional database source into a connector database
 * and a transaction setup action that selects catalog and schema. It then branches on the node's
 * declared type: database-backed nodes are read through DBRuntimeExecutor by a resolved table
 * name, editable sources are built from their inline rows, file sources go to DataImporter, and
 * local file destinations are read through a file importer. Local importers are cached per node
 * and shared by the block and page paths, and page requests wrap their rows with page counts in a
 * PageInfo.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.dataflow.processing.common.registerColumns
import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.core.api.job.PageInfo
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.file.XlsOptions
import ai.garrovio.dataSources.xls.descriptor.XlsFileDataImageTypeDescriptor
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.cache.LOCAL_DESTINATION_DATA_EXPIRE_AFTER_WRITE
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

class RuntimeTableLoader(
    val lifetime: Lifetime,
    jobRunDescriptor: JobRunDescriptor,
    private val connectorProvider: ConnectorProvider,
    private val jobRunTableManager: JobRunTableManager,
    private val fileContentRegistry: FileContentRegistry,
    private val dataImporter: DataImporter,
) {
    /**
     * Taken from the descriptor once at construction; used for every table reference and file path
     * check, so one loader serves a single job run.
     */
    private val jobRunId: JobRunId = jobRunDescriptor.id
    /**
     * Stamped on every PageInfo this loader returns.
     */
    private val flowId: FlowId = jobRunDescriptor.flowId

    /**
     * Shared by getLocalDestinationTable and getLocalTablePage, keyed by the node's hashCode, so a
     * block and a page for the same node reuse one importer until it is evicted by the size cap or
     * expires after write.
     */
    private val localImporter = Cache.Builder<Int, DataSourceImporter>()
        .maximumCacheSize(GarrovioConfig.cache.localDestinationDataMaxCacheSize)
        .expireAfterWrite(LOCAL_DESTINATION_DATA_EXPIRE_AFTER_WRITE)
        .build()

    /**
     * With no data source the result is a null database and a no-op action, which later branches
     * treat as the local or file case; otherwise the connector is looked up by the connection's
     * connector id.
     */
    private suspend fun getDBAndSetupAction(
        databaseDataSource: DatabaseDataSource?
    ): Pair<Database?, (Transaction) -> Unit> = if (databaseDataSource == null) {
        null to {}
    } else {
        val connector = connectorProvider.getConnectorById(
            databaseDataSource.connection.connectorId,
        )
        // Runs on the transaction's connection, so the catalog and schema are set inside the same
        // transaction that reads the table.
        val setupAction: (Transaction) -> Unit = {
            connector.setupDatabaseContext(
                it.connection,
                databaseDataSource.catalogName,
                databaseDataSource.schemaName,
            )
        }
        connector.db to setupAction
    }

    suspend fun getTableBlock(
        databaseDataSource: DatabaseDataSource?,
        node: CompiledNode,
        blockRowLimit: Int?,
        blockColumnLimit: Int?,
    ): TableData? {
        // Resolved before the branch for every node type, so a non-null source triggers a
        // connector lookup even for file and editable nodes.
        val (db, dbSetupAction) = getDBAndSetupAction(databaseDataSource)

        return when (node) {
            is DeclaredChartNode -> {
                // Only the first component of the stored definition, the virtual table, is needed
                // here.
                val (virtualTable) = jobRunTableManager.getTableDefinition(
                    JobRunTableReference(jobRunId, node.id)
                )
                if (db != null) {
                    // Dialects that support paths get the full path, others only the name; the
                    // virtual table's case is kept as stored rather than quoted.
                    val tableName = if (db.dialect.supportsPath) virtualTable.pathWithCaseUnchanged(db)
                    else virtualTable.nameWithCaseUnchanged(db)
                    getExternalTable(node, tableName, virtualTable, db, dbSetupAction, blockRowLimit, blockColumnLimit)
                } else {
                    getLocalDestinationTable(node as DeclaredLocalFileDestinationNode, blockRowLimit, blockColumnLimit)
                }
            }

            is DeclaredDatabaseSourceNode -> {
                if (db != null) {
                    val dbTableInfo = node.externalTable
                    // Builds the source's own table location, then registers the node's provided
                    // fields as its columns through the database's identifier manager, so the
                    // column set comes from the node and not from the database.
                    val dbDefinition = DBUnitPath(dbTableInfo.tableName, dbTableInfo.schemaName, dbTableInfo.catalogName, dbTableInfo.type)
                    val virtualTable = Table(dbDefinition).apply {
                        node.providedFields.registerColumns(this, db.identifierManager)
                    }
                    val tablePath = with(node.externalTable) { DBUnitPath(tableName, schemaName, catalogName, type) }
                    // Unlike the chart branch, the external table's path or name is quoted for the
                    // dialect.
                    val tableName = if (db.dialect.supportsPath) tablePath.quotedPath(db) else tablePath.quotedName(db)
                    getExternalTable(node, tableName, virtualTable, db, dbSetupAction, blockRowLimit, blockColumnLimit)
                } else {
                    throw IllegalArgumentException("External db was not found for DeclaredDatabaseSourceNode $node")
                }
            }

            is DeclaredDatabaseDestinationNode -> {
                if (db != null) {
                    // The virtual table from the job run's table definition supplies the columns,
                    // while getDestinationTable resolves the physical table from the node's data
                    // source.
                    val (virtualTable) = jobRunTableManager.getTableDefinition(
                        JobRunTableReference(jobRunId, node.id)
                    )
                    getDestinationTable(node, virtualTable, db, dbSetupAction, blockRowLimit, blockColumnLimit)
                } else {
                    throw IllegalArgumentException("External db was not found for DeclaredDatabaseDestinationNode $node")
                }
            }

            is DeclaredEditableSourceNode -> {
                // The builder is sized for every inline row; each row is appended with its list
                // index as row id.
                val rowCount = node.data.size
                val tableBuilder = TableDataBuilder(
                    null,
                    node.id,
                    rowCount,
                    node.previewFields.let { if (blockColumnLimit == null) it else it.take(blockColumnLimit) },
                    rowCount
                )
                node.data.forEachIndexed { index, rowValues ->
                    tableBuilder.appendRow(
                        index, false, if (blockColumnLimit == null) rowValues else rowValues.take(blockColumnLimit)
                    )
                }
                tableBuilder.build()
            }

            is DeclaredFileSourceNode -> {
                dataImporter.import(node, blockRowLimit, blockColumnLimit)
            }

            is DeclaredFileDestinationNode -> {
                // Mainly local file cases could be here
                getLocalDestinationTable(node as DeclaredLocalFileDestinationNode, blockRowLimit, blockColumnLimit)
            }

            else -> {
                // Unhandled node types give null rather than an exception, so callers must accept
                // a missing block.
                logger.error { "Unknown Declared Node Type: $node" }
                null
            }
        }
    }

    /**
     * Builds the block from the cached importer: the row count comes from the importer and the
     * column list from the node's fieldsMetaInfo, trimmed to blockColumnLimit; the row limit is
     * handed on to DataImporter.getLocalTable.
     */
    private suspend fun getLocalDestinationTable(
        node: DeclaredLocalFileDestinationNode,
        blockRowLimit: Int?,
        blockColumnLimit: Int?,
    ): TableData {
        val start = TimeSource.Monotonic.markNow()
        // On a cache miss getImporter builds the importer from the node's file settings, which
        // happens at most once per key until eviction.
        val importer = localImporter.get(node.hashCode()) { getImporter(node) }
        val tableDataBuilder = TableDataBuilder(
            null,
            node.id,
            importer.rowCount,
            node.fieldsMetaInfo.let { if (blockColumnLimit == null) it else it.take(blockColumnLimit) },
        )
        return dataImporter.getLocalTable(importer, tableDataBuilder, blockRowLimit).also {
            val duration = start.elapsedNow()
            // Loads slower than the threshold are logged as warnings
            if (duration > 5.seconds) logger.warn(RuntimeTableLoaderClosure(duration))
            else logger.debug(RuntimeTableLoaderClosure2(duration))
        }
    }

    /**
     * Resolves the destination's physical table from node.dataSource, quoted as a path or a name
     * according to the dialect, and reads it through getExternalTable with the given virtual
     * table's columns.
     */
    internal suspend fun getDestinationTable(
        node: DeclaredDatabaseDestinationNode,
        virtualTable: Table,
        db: Database,
        dbSetupAction: (Transaction) -> Unit,
        blockRowLimit: Int?,
        blockColumnLimit: Int?,
    ): TableData {
        val dbTableInfo = node.dataSource
        val tablePath = DBUnitPath(dbTableInfo.tableName, dbTableInfo.schemaName, dbTableInfo.catalogName, dbTableInfo.type)
        val tableName = if (db.dialect.supportsPath) tablePath.quotedPath(db) else tablePath.quotedName(db)
        return getExternalTable(node, tableName, virtualTable, db, dbSetupAction, blockRowLimit, blockColumnLimit)
    }

    /**
     * Shared reader for chart, database source and database destination blocks; the caller
     * resolves and formats the table name, and this method only bounds the column count and builds
     * the result.
     */
    private suspend fun getExternalTable(
        node: CompiledNode,
        tableName: String,
        virtualTable: Table,
        db: Database,
        dbSetupAction: (Transaction) -> Unit,
        blockRowLimit: Int?,
        blockColumnLimit: Int?,
    ): TableData {
        // The count is the smaller of the table's columns and the limit; for 12 columns and a
        // limit of 5 it is 5, for 3 columns and a limit of 5 it is 3.
        val columnsCount = if (blockColumnLimit == null) virtualTable.columns.size
        else virtualTable.columns.size.coerceAtMost(blockColumnLimit)

        val tableBuilder = DBRuntimeExecutor.jobRunGetExternalTableData(
            db,
            dbSetupAction,
            tableName,
            node,
            columnsCount,
            virtualTable,
            blockRowLimit,
        )

        return tableBuilder.build()
    }

    /**
     * The table definition is fetched before branching, for every node type, including those that
     * end in the unknown-type branch.
     */
    suspend fun getTablePage(
        databaseDataSource: DatabaseDataSource?,
        node: CompiledNode,
        currentPage: Int,
        pageSize: Int,
    ): PageInfo? {
        // Reading the page needs both the definition's table and its node id, which ends up in the
        // returned PageInfo.
        val tableDefinition = jobRunTableManager.getTableDefinition(JobRunTableReference(jobRunId, node.id))

        val (db, dbSetupAction) = getDBAndSetupAction(databaseDataSource)

        return when (node) {
            is DeclaredChartNode -> {
                // With no database, the chart is read as a local file destination page.
                if (db == null) {
                    getLocalTablePage(tableDefinition, node as DeclaredLocalFileDestinationNode, currentPage, pageSize)
                } else {
                    val tableName = if (db.dialect.supportsPath) {
                        tableDefinition.table.pathWithCaseUnchanged(db)
                    } else {
                        tableDefinition.table.nameWithCaseUnchanged(db)
                    }
                    getExternalTablePage(
                        tableName = tableName,
                        tableDefinition = tableDefinition,
                        db = db,
                        dbSetupAction = dbSetupAction,
                        currentPage = currentPage,
                        pageSize = pageSize,
                        onlyPrimitiveColumns = false, // a chart has no file settings: its columns keep their types
                    )
                }
            }

            is DeclaredDatabaseDestinationNode -> {
                if (db != null) {
                    val dataSource = node.dataSource
                    // The flag is read from the node's declaration as a DestinationNode and passed
                    // through to the PageInfo unchanged.
                    val onlyPrimitiveColumns = (node.declaration as DestinationNode).onlyPrimitiveColumns
                    getDestinationTablePage(
                        destinationTable = dataSource,
                        virtualTableDefinition = tableDefinition,
                        db = db,
                        dbSetupAction = dbSetupAction,
                        currentPage = currentPage,
                        pageSize = pageSize,
                        onlyPrimitiveColumns = onlyPrimitiveColumns
                    )
                } else {
                    throw IllegalArgumentException("External db was not found for DeclaredDatabaseDestinationNode $node")
                }
            }

            is DeclaredFileDestinationNode -> {
                // Mainly local file cases could be here
                getLocalTablePage(tableDefinition, node as DeclaredLocalFileDestinationNode, currentPage, pageSize)
            }

            else -> {
                // Unknown types are logged as a warning here and give null, where getTableBlock
                // logs an error.
                logger.warn { "Unknown Declared Node Type for getTablePage: $node" }
                null
            }
        }
    }

    private suspend fun getExternalTablePage(
        tableName: String,
        tableDefinition: TableDefinition,
        db: Database,
        dbSetupAction: (Transaction) -> Unit,
        currentPage: Int,
        pageSize: Int,
        onlyPrimitiveColumns: Boolean
    ): PageInfo? {
        // Pages are 1-based for callers; page 0 or below is read as the first page. For
        // currentPage 3 and pageSize 10 the offset is 20.
        val pageToGetData = if (currentPage > 0) currentPage - 1 else 0
        val offset = pageToGetData.toLong() * pageSize

        // The executor returns the page's rows together with the total row count of the table.
        val (tableBuilder, tableSize) = DBRuntimeExecutor.jobRunGetExternalTablePage(
            db,
            tableName,
            tableDefinition,
            offset,
            pageSize,
            dbSetupAction,
        )

        // An offset beyond the table resets the reported page to the first; with 25 rows, pageSize
        // 10 and currentPage 5, the offset is 40, so currentPage is reported as 1.
        val page = if (offset > tableSize) 0 else pageToGetData
        // Rounds up: 25 rows with pageSize 10 give 3 pages, 20 rows give 2. pageSize must be
        // positive, because a zero divisor throws ArithmeticException.
        val pagesCount = if (tableSize % pageSize == 0L) tableSize / pageSize else (tableSize / pageSize) + 1
        return PageInfo(
            flowId = flowId,
            nodeId = tableDefinition.nodeId,
            currentPage = page + 1,
            pageSize = pageSize,
            pagesCount = pagesCount.toInt(),
            tableSize = tableSize.toString(),
            tableData = tableBuilder.build(),
            onlyPrimitiveColumns = onlyPrimitiveColumns,
        )
    }

    /**
     * Resolves the destination's physical table, quoted as a path or a name by dialect, and reads
     * the page from it using the job run's virtual table definition.
     */
    internal suspend fun getDestinationTablePage(
        destinationTable: DatabaseDataSource,
        virtualTableDefinition: TableDefinition,
        db: Database,
        dbSetupAction: (Transaction) -> Unit,
        currentPage: Int,
        pageSize: Int,
        onlyPrimitiveColumns: Boolean
    ): PageInfo? {
        val tablePath = DBUnitPath(destinationTable.tableName, destinationTable.schemaName, destinationTable.catalogName, destinationTable.type)
        val tableName = if (db.dialect.supportsPath) {
            tablePath.quotedPath(db)
        } else {
            tablePath.quotedName(db)
        }
        return getExternalTablePage(
            tableName = tableName,
            tableDefinition = virtualTableDefinition,
            db = db,
            dbSetupAction = dbSetupAction,
            currentPage = currentPage,
            pageSize = pageSize,
            onlyPrimitiveColumns = onlyPrimitiveColumns,
        )
    }

    /**
     * Runs inside the table definition's scope, so fetchId, nodeId and previewFields below come
     * from it.
     */
    private suspend fun getLocalTablePage(
        tableDefinition: TableDefinition,
        node: DeclaredLocalFileDestinationNode,
        currentPage: Int,
        pageSize: Int
    ): PageInfo = with(tableDefinition) {
        val start = TimeSource.Monotonic.markNow()
        val importer = localImporter.get(node.hashCode()) { getImporter(node) }
        val tableSize = importer.rowCount
        // Same rounding as the database path: 25 rows with pageSize 10 give 3 pages; an empty file
        // gives 0 pages. pageSize must not be 0.
        val pagesCount = if (tableSize % pageSize == 0) tableSize / pageSize else (tableSize / pageSize) + 1
        // Pages outside 1..pagesCount fall back to the first page; with 3 pages, currentPage 3
        // maps to index 2 and currentPage 4 to index 0. For an empty file the range is empty, so
        // the index is always 0.
        val page = if (currentPage in 1..pagesCount) currentPage - 1 else 0

        val tableDataBuilder = TableDataBuilder(fetchId, nodeId, tableSize, previewFields)

        // A read error does not abort the page: the PageInfo is still returned with whatever rows
        // were appended and the error message, if any.
        val readError = tryReadRows(importer, page, pageSize, tableDataBuilder)

        val result = PageInfo(
            flowId = flowId,
            nodeId = nodeId,
            currentPage = page + 1,
            pageSize = pageSize,
            pagesCount = pagesCount,
            tableSize = tableSize.toString(),
            tableData = tableDataBuilder.build(),
            error = readError,
            onlyPrimitiveColumns = node.onlyPrimitiveColumns,
        )
        // Timing covers importer lookup, reading and building the page.
        val duration = start.elapsedNow()
        // Loads slower than the threshold are logged as warnings
        if (duration > 5.seconds) logger.warn(RuntimeTableLoaderClosure3(duration, currentPage, pageSize))
        else logger.debug(RuntimeTableLoaderClosure4(duration, currentPage, pageSize))
        return result
    }

    // Returns a user-facing error message when reading fails because of oversized values, otherwise null
    private fun tryReadRows(
        importer: DataSourceImporter,
        page: Int,
        pageSize: Int,
        tableDataBuilder: TableDataBuilder
    ): String? = try {
        // Rows start at page * pageSize; with page index 2 and pageSize 10 the read covers rows 20
        // to 29.
        val rows = importer.rows(page * pageSize, pageSize)
        // The builder's sample size is set to the number of rows actually read, which can be fewer
        // than pageSize on the last page.
        tableDataBuilder.sampleSizeHint = rows.size
        rows.forEach {
            // Each row keeps its importer row id, and its values are trimmed to the builder's
            // column count so extra values are dropped.
            tableDataBuilder.appendRow(it.rowId, false, it.values.take(tableDataBuilder.columnSize))
        }
        null
    } catch (t: Exception) {
        // Every exception is logged, but only one whose cause is an IndexOutOfBoundsException
        // becomes a message; any other failure gives null.
        logger.catching(t)
        if (t.cause is IndexOutOfBoundsException) {
            "Error parsing file: column or row value is too large." +
                    " Please adjust `maxSymbols` in the CSVConfig of your Tabula configuration file."
        } else {
            null
        }
    }

    private suspend fun getImporter(node: DeclaredLocalFileDestinationNode): DataSourceImporter {
        val destinationFile = node.destinationFile
        // The extension is the text after the last dot; a name without a dot is used whole as the
        // extension.
        val fileExtension = destinationFile.split(".").last()
        val fileContentDescriptor = fileContentRegistry.getByExtension(fileExtension)
        val fileProperties = LocalFileProperties(node.saveOption, node.destinationFolder, destinationFile)
        // Spreadsheet descriptors take only the header flag; every other format is treated as
        // delimited text with separator and escape symbol.
        val fileOptions: LocalFileOptions = if (fileContentDescriptor is XlsFileDataImageTypeDescriptor) {
            XlsOptions(node.headersAsFirstRow)
        } else {
            CsvOptions(node.headersAsFirstRow, node.separator, node.escapeSymbol)
        }
        val pathToFile = fileContentDescriptor.getFilePath(fileProperties)
        val fileFormatProperties = fileContentDescriptor.destinationProperties(fileOptions)
        // The descriptor's path is passed through the table manager for this job run and node
        // before the importer is created, and the returned path is the one opened.
        val correctPathToFile = jobRunTableManager.checkFilePath(jobRunId, node.id, pathToFile)
        // The importer is told the number of the node's provided fields as its column count.
        return fileContentDescriptor.createImporter(
            correctPathToFile,
            fileFormatProperties,
            node.providedFields.size,
            false,
        )
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
