/*
 * Runs a data-flow job's database work, each public entry point opening its own transaction on a
 * connector's or a given database and working inside it. That work covers counting and reading a
 * table into a TableDataBuilder, running runtime executors and artefact inserts, dropping
 * destination views and setting catalog, schema and UDFs, inserting rows from external calls, and
 * exporting local file destinations. Several entry points hand their transaction body to a
 * separate callable, along with the transaction and its label, and run it in a CoroutineScope
 * built from the caller's coroutine context. The read helpers log SQLExceptions and return 0 or
 * null, so callers get an empty result instead of an exception.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.dataflow.processing.runtime.DefaultExecutionContext
import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.ResultIterator
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KotlinLogging

import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.Json

object DBRuntimeExecutor {
	val logger = KotlinLogging.logger {}

	const val DEFAULT_TRANSACTION_SIZE = 300

	/**
	 * Builds a preview of a table, reading either all rows or only the first blockRowLimit rows.
	 * The builder is always sized by the full count: with 1000 rows and a limit of 300, it is told
	 * 1000 rows but receives rows numbered 1 to 300. Only the first columnsCount values of each
	 * row and the first columnsCount preview fields are kept.
	 */
	suspend fun jobRunGetExternalTableData(
		db: Database,
		setupDB: Transaction.() -> Unit,
		tableName: String,
		node: CompiledNode,
		columnsCount: Int,
		table: Table,
		blockRowLimit: Int?
	): TableDataBuilder {
		return transaction(db, "jobRunGetExternalTableData") {
			// setupDB runs inside the same transaction before the count and the select, so both
			// see whatever it configures on the connection.
			setupDB()

			// A failed count yields 0, so a non-negative limit is never below it and the whole
			// table is read.
			val rowsCount = getRowsCount(this, tableName)

			// Only the first block of rows is read when the table exceeds the limit
			val iterator = if (blockRowLimit != null && blockRowLimit < rowsCount) {
				logger.error { "Table $tableName of $node (size=$rowsCount) exceeds limit $blockRowLimit" }
				getPage(this, tableName, blockRowLimit, 0L, table)
			} else {
				getData(this, tableName, table)
			}

			val tableDataBuilder = TableDataBuilder(null, node.id, rowsCount.toInt(), node.previewFields.take(columnsCount), rowsCount.toInt())
			// A null iterator, from a failed select, leaves the builder with its row count but no
			// rows.
			iterator?.asSequence()?.forEachIndexed { index, row ->
				tableDataBuilder.appendRow(index + 1, false, (0 until columnsCount).map { row[it] })
			}
			tableDataBuilder
		}
	}

	/**
	 * The table name is interpolated as given, so it must already be in the form the database
	 * accepts. Only SQLException is caught; it is logged and turned into 0.
	 */
	internal fun getRowsCount(transaction: Transaction, tableName: String): Long {
		return try {
			val rs = transaction.connection.prepareStatement("SELECT COUNT(*) FROM $tableName", false).executeQuery()
			rs.next()
			rs.getLong(1)
		} catch (t: SQLException) {
			logger.error(t) { "Error while calculation size of '$tableName'" }
			0L
		}
	}

	/**
	 * pageSize and offset go straight into LIMIT and OFFSET, so size 300 at offset 600 asks for
	 * rows 601 to 900. No ORDER BY is added, so which rows make up a page follows the database's
	 * row order.
	 */
	internal fun getPage(
		transaction: Transaction,
		tableName: String,
		pageSize: Int,
		offset: Long,
		table: Table
	): ResultIterator? {
		return getResultIterator(transaction, tableName, table.fields, "SELECT * FROM $tableName LIMIT $pageSize OFFSET $offset")
	}

	internal fun getData(
		transaction: Transaction,
		tableName: String,
		table: Table
	): ResultIterator? {
		return getResultIterator(transaction, tableName, table.fields, "SELECT * FROM $tableName")
	}

	@Suppress("INVISIBLE_REFERENCE")
	private fun getResultIterator(
		transaction: Transaction,
		tableName: String,
		fields: List<Expression>,
		statement: String
	) : ResultIterator? {
		return try {
			val db = transaction.db
			// The result set is not closed here; it passes to the returned ResultIterator, and
			// callers read it within the same transaction.
			val set = transaction.connection.prepareStatement(statement, false).executeQuery()
			ResultIterator(
				db,
				set,
				fields
			)
		} catch (t: SQLException) {
			logger.error(t) { "Error while getting data from '$tableName'" }
			null
		}
	}

	suspend fun jobRunGetExternalTablePage(
		db: Database,
		tableName: String,
		tableDefinition: TableDefinition,
		offset: Long,
		pageSize: Int,
		setupDB: Transaction.() -> Unit
	): Pair<TableDataBuilder, Long> {
		val table: Table = tableDefinition.table
		val columnsCount: Int = table.columns.size

		// Starts at the requested offset and is passed to the delegated body next to the plain
		// offset, giving that body a holder it can update from inside the transaction.
		val currentOffset = AtomicReference<Long?>(offset)

		return transaction(db, "jobRunGetExternalTablePage", readOnly = true) {
			DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x3(
				this, "jobRunGetExternalTablePage", setupDB, tableName, tableDefinition, offset, currentOffset, pageSize, table, columnsCount,
			)(CoroutineScope(currentCoroutineContext()))
		}
	}

	suspend fun executeNodeRuntime(
		connector: Connector,
		declaration: Node,
		flowSettings: FlowSettings,
		nodeTable: Table,
		nodeQuery: Query,
		serializer: Json
	) {
		// The transaction label carries the node's log name so that log entries identify the node.
		transaction(connector.db, "executeNode(${declaration.logName()})") {
			DBRuntimeExecutorExecuteNodeRuntimeInlinedTransactionDefaultClosure1x3(
				this, "executeNode(${declaration.logName()})", declaration, serializer, flowSettings, nodeTable, nodeQuery,
			)(CoroutineScope(currentCoroutineContext()))
		}
	}

	suspend fun cleanupExternalSystemTable(
		connector: Connector,
		cleanup: List<String>
	) = transaction(connector.db, "cleanUpExternalSystemTable") {
		DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x3(this, "cleanUpExternalSystemTable", connector, cleanup)(
			CoroutineScope(currentCoroutineContext())
		)
	}

	suspend fun jobRunExecuteExecutors(
		connector: Connector,
		executors: List<RuntimeExecutor>
	) = transaction(connector.db, "jobRunExecuteExecutors") {
		// UDFs are registered on the raw JDBC connection before any executor runs, so executor SQL
		// can call them.
		connector.setupUdfs(connection.connection)

		// Executors run in list order on the same transaction, each with a fresh
		// DefaultExecutionContext. commit is reached only if every executor returns normally.
		executors.forEach { executor ->
			executor.execute(DefaultExecutionContext(this, connector.batchSQLExecution))
		}
		commit()
	}

	/**
	 * Write data to node data table during an external API call
	 */
	suspend fun externalCallsInsertion(
		db: Database,
		nodeTable: Table,
		processedChunk: List<List<Any?>>,
		nodeId: NodeId
	) {
		try {
			// Rows in processedChunk are matched to these columns by position. If the filtered
			// list is [name, score], the row ["a", 3] sets name to "a" and score to 3.
			val filteredColumns = nodeTable.filterOutIdColumns()

			transaction(db, "externalCallsInsertBatch") {
				insertChunk(nodeTable, processedChunk, filteredColumns)
			}
		} catch (t: Throwable) {
			// Any Throwable is logged with the node id and rethrown, so the caller still sees the
			// failure.
			logger.error { "$nodeId failed on batch insert while making external API calls" }
			logger.catching(t)
			throw t
		}
	}

	/**
	 * Each row must have at least as many values as filteredColumns, or indexing throws. Extra
	 * trailing values are ignored.
	 */
	internal fun Transaction.insertChunk(
		nodeTable: Table,
		processedChunk: List<List<Any?>>,
		filteredColumns: List<Column>
	) {
		nodeTable.batchInsert(this, processedChunk) { row ->
			filteredColumns.forEachIndexed { index, col ->
				this[col] = row[index]
			}
		}
	}

	/**
	 * Retrieve the total row count for the source table
	 */
	suspend fun externalCallsRowsCount(
		db: Database,
		sourceTable: Table
	): Long {
		// Read-only, and it returns 0 when the count query fails.
		return transaction(db, "externalCallsRowsCount", readOnly = true) {
			getRowsCount(this, sourceTable.tableName)
		}
	}

	suspend fun jobRunExecuteArtefactCreation(
		connector: Connector,
		inserts: List<SQLRuntimeItem>
	) = transaction(connector.db, "jobRunExecuteArtefactCreation") {
		DBRuntimeExecutorJobRunExecuteArtefactCreationInlinedTransactionDefaultClosure1x3(this, "jobRunExecuteArtefactCreation", inserts)(
			CoroutineScope(currentCoroutineContext())
		)
	}

	/**
	 * Only destinations whose data source type is VIEW are dropped. For each one, the database
	 * context is switched to the view's catalog and schema before the dialect's drop statement
	 * runs.
	 */
	private fun clearEnvironment(
		transaction: Transaction,
		connector: Connector,
		materializationDest: Collection<DeclaredDatabaseDestinationNode>
	) {
		materializationDest
			.filter { destinationNode -> destinationNode.dataSource.type == TableType.VIEW }
			.map { node ->
				with(node.dataSource) {
					DBUnitPath(
						tableName,
						schemaName,
						catalogName,
						type
					)
				}
			}
			.forEach { dbPath ->
				connector.setupDatabaseContext(transaction.connection, dbPath.catalog, dbPath.schema)

				transaction.exec(transaction.dialect.drop(transaction.db, dbPath))
			}
	}

	/**
	 * Prepare the environment for the graph execution by dropping
	 * the views among the database destinations.
	 * Setup the database context of the external location, if any, and the UDFs.
	 */
	fun prepareEnvironment(
		transaction: Transaction,
		connector: Connector,
		databaseDestList: Collection<DeclaredDatabaseDestinationNode>,
		externalLocation: DatabaseDataSource?
	) {
		// Views are dropped first. The external location's context is set after the drops, so it
		// is the last context set before the UDFs are registered.
		clearEnvironment(transaction, connector, databaseDestList)

		val jdbcConnection = transaction.connection

		externalLocation?.run {
			connector.setupDatabaseContext(jdbcConnection, catalogName, schemaName)
		}

		connector.setupUdfs(jdbcConnection.connection)
	}

	suspend fun jobRunExecuteImportsAndArtefacts(
		connector: Connector,
		prepareEnvironment: Transaction.() -> Unit,
		importsAndArtefacts: SQLRuntimeExecutor
	) = transaction(connector.db, "jobRunExecuteImportsAndArtefacts") {
		// The caller-supplied setup runs in the same transaction before the executor, and commit
		// follows only if both complete normally.
		prepareEnvironment()

		importsAndArtefacts.execute(DefaultExecutionContext(this, connector.batchSQLExecution))
		commit()
	}

	suspend fun jobRunExportLocalFileDestinations(
		connector: Connector,
		localFileDestList: Collection<DeclaredLocalFileDestinationNode>,
		runtimeExporter: RuntimeExporter,
		nodeTableStateManager: NodeTableStateManager
	): Boolean {
		// An empty list counts as success and opens no transaction.
		if (localFileDestList.isEmpty()) {
			return true
		}

		// Starts as true and is handed to the delegated body. The method reports success only if
		// the holder still contains true afterwards; false or null both give false.
		val allOk = AtomicReference<Boolean?>(true)

		transaction(connector.db, "jobRunExportLocalFileDestinations") {
			DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x3(
				this, "jobRunExportLocalFileDestinations", localFileDestList, runtimeExporter, nodeTableStateManager, allOk,
			)(CoroutineScope(currentCoroutineContext()))
		}

		return allOk.get() == true
	}

	suspend fun jobRunExternalSqlTask(
		connector: Connector,
		graphDeclaration: GraphDeclaration,
		serializer: Json,
		prepareEnvironment: Transaction.() -> Unit,
		runtimeExecutorList: List<RuntimeExecutor>,
		jobRunsRepository: JobRunLogRepository,
		jobRunId: JobRunId,
		flowId: FlowId
	) = transaction(connector.db, "jobRunExternalSqlTask") {
		DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x3(
			this, "jobRunExternalSqlTask", graphDeclaration, serializer, prepareEnvironment, runtimeExecutorList,
			jobRunsRepository, jobRunId, flowId, connector,
		)(CoroutineScope(currentCoroutineContext()))
	}
}
