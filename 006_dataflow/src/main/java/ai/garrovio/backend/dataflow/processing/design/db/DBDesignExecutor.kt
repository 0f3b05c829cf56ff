/*
 * Design-time database helpers: loading table rows into a TableDataBuilder, measuring stored data
 * size, exporting a node's table to a local file, running a native SQL node and running a sequence
 * of statements. Most helpers open a named transaction on the given Database and pass the
 * transaction receiver and their arguments to a closure object, invoked with a CoroutineScope
 * built from the caller's coroutine context. openMultipleStatementsTransaction instead runs its
 * closure under withContext on APP_DISPATCHERS_DELAYED_RESULT_TASK. The object holds no state
 * besides its logger, so calls need no particular order.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.dataflow.processing.common.exportNodeToLocalFile

import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.processing.common.TypedDataFile
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IntegerColumnType
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.CustomQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ExecResult
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetTime
import korlibs.time.Date
import korlibs.time.DateTime
import korlibs.time.DateTimeTz
import korlibs.time.Time
import korlibs.time.TimezoneOffset
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object DBDesignExecutor {
    val logger = KotlinLogging.logger { }

    suspend fun loadRowsToTableBuilder(
        nodeDescription: String,
        db: Database,
        flowSettings: FlowSettings,
        table: Table,
        orderBy: Collection<OrderByExpr>,
        columns: List<Expression>,
        tableDataBuilder: TableDataBuilder
    ) {
        // With no requested expressions every table column counts; otherwise the count is one more
        // than the request, so three expressions give 4. This count and metaColumnsSize go to the
        // closure that fills tableDataBuilder.
        val columnsCount = if (columns.isEmpty()) table.columns.size
        else columns.size + 1
        // A monotonic mark is not affected by wall-clock changes. The elapsed time covers the
        // whole transaction, including row loading.
        val start = TimeSource.Monotonic.markNow()
        val metaColumnsSize = MetaColumnUtils.getMetaColumnsSize(true)
        transaction(db, "getTableRows") {
            DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x3(
                this, "getTableRows", db, flowSettings, columns, table, orderBy, tableDataBuilder, columnsCount, metaColumnsSize,
            )(CoroutineScope(currentCoroutineContext()))
        }
        val spent = start.elapsedNow()
        // The comparison is strict: a 150 ms load is logged as a warning, while exactly 100 ms is
        // not.
        if (spent > 100.milliseconds) logger.warn { "$nodeDescription: loading rows took $spent" }
    }

    /**
     * Orders the table ascending by its integer SYSTEM_ROW_ID column, wrapped in OrderWithoutNull.
     */
    internal fun getOrderBySystemRowId(table: Table) =
        OrderWithoutNull(
            Column(table, "SYSTEM_ROW_ID", "SYSTEM_ROW_ID", IntegerColumnType()),
            SortKind.ASC
        )

    /**
     * Maps java.time cells to korlibs time types and returns any other value, null included,
     * unchanged. Integer division truncates nanoseconds to milliseconds, so 123_456_789 ns becomes
     * 123 ms. A LocalDateTime is read as UTC, and an OffsetTime keeps only hour, minute, second
     * and milliseconds, dropping its offset.
     */
    fun getCellValue(
        row: ResultRow, columnIndex: Int
    ): Any? = when (val cell = row.get(columnIndex)) {
        is LocalDate -> Date(cell.year, cell.monthValue, cell.dayOfMonth)
        is LocalDateTime -> DateTimeTz.utc(
            DateTime(cell.year, cell.monthValue, cell.dayOfMonth, cell.hour, cell.minute, cell.second, cell.nano.div(1_000_000)),
            TimezoneOffset.UTC
        )
        is OffsetTime -> Time(cell.hour, cell.minute, cell.second, cell.nano.div(1_000_000))
        else -> cell
    }

    /**
     * The Long computed by the closure becomes the transaction's result, which is returned
     * directly.
     */
    suspend fun dataSize(db: Database, userTable: Table): Long {
        return transaction(db, "dataSize") {
            DBDesignExecutorDataSizeInlinedTransactionDefaultClosure1x3(this, "dataSize", userTable)(CoroutineScope(currentCoroutineContext()))
        }
    }

    /**
     * The closure object is the block of withContext, so whatever it produces is returned as Any?.
     */
    suspend fun openMultipleStatementsTransaction(
        location: String?,
        sortsGetter: (NodeId) -> Collection<CompiledSortBy>,
        sourcesInfo: List<SourceInfo>,
        statementBuilders: Sequence<AppDBStatement>,
        sourceTableSamplingSize: Int?,
        nodeName: String,
        executionDb: Database
    ): Any? = withContext(
        APP_DISPATCHERS_DELAYED_RESULT_TASK,
        DBDesignExecutorOpenMultipleStatementsTransactionClosure2(
            statementBuilders, executionDb, location, nodeName, sortsGetter, sourcesInfo, sourceTableSamplingSize,
        ),
    )

    suspend fun exportLocalNodeFromDbToFile(
        executionDb: Database,
        node: DeclaredFileDestinationNode,
        nodeTable: Table,
        fileContentRegistry: FileContentRegistry
    ) {
        // The node must be a DeclaredLocalFileDestinationNode; any other subtype fails this cast
        // with ClassCastException before a transaction is opened.
        val exporter = fileContentRegistry.getExporter(node as DeclaredLocalFileDestinationNode)
        transaction(executionDb, "exportLocalNode") {
            // commit runs only after the export returns, so an exception thrown during export
            // skips it.
            exporter.exportNodeToLocalFile(this, node.headersAsFirstRow, nodeTable).also { commit() }
        }
    }

    suspend fun executeNativeSql(
        executionDb: Database,
        node: DeclaredNativeSQLNode,
        nodeTable: Table,
        query: CustomQuery,
        serializer: Json
    ) {
        // The transaction name is passed both to transaction and to the closure, which also
        // receives the node, the serializer, the table and the query.
        transaction(executionDb, "executeNativeSQLNode", false) {
            DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x3(
                this, "executeNativeSQLNode", node, serializer, executionDb, nodeTable, query,
            )(CoroutineScope(currentCoroutineContext()))
        }
    }
}
