/*
 * Reads one page of a table inside a transaction: it prepares the transaction with setupDB, counts
 * the rows, sizes a TableDataBuilder by that count, appends the first columnsCount values of each
 * row on the page, then commits. The start offset lives in a shared AtomicReference, so a reset
 * made here is seen by the caller.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.table.TableDataBuilder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

class DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val setupDB: (Transaction) -> Unit,
    private val tableName: String,
    private val tableDefinition: TableDefinition,
    private val offset: Long,
    private val currentOffset: AtomicReference<Long?>,
    private val pageSize: Int,
    private val table: Table,
    private val columnsCount: Int
) : suspend (CoroutineScope) -> Pair<TableDataBuilder, Long> {
    override suspend fun invoke(scope: CoroutineScope): Pair<TableDataBuilder, Long> {
        setupDB(transaction)
        val totalRows = DBRuntimeExecutor.getRowsCount(transaction, tableName)
        val supplier = TableDataBuilder(
            tableDefinition.fetchId,
            tableDefinition.nodeId,
            totalRows.toInt(),
            tableDefinition.previewFields,
            totalRows.toInt()
        )
        // Offset beyond the row count, restart from the first row
        if (offset >= totalRows) {
            // With 100 rows and an offset of 100, the page starts at row 0, and the caller sees
            // the reset.
            currentOffset.set(0L)
        }
        // This reads currentOffset rather than offset, so the page start comes from the shared
        // value.
        val sqlResult = DBRuntimeExecutor.getPage(transaction, tableName, pageSize, currentOffset.get()!!, table)
        // Rows are numbered from 1 within the page, and a null result leaves the builder empty.
        sqlResult?.asSequence()?.forEachIndexed { index, row ->
            supplier.appendRow(
                index + 1, false, (0..<columnsCount).map { row[it] }
            )
        }
        return Pair(supplier, totalRows).also {
            transaction.commit()
            logger.debug { "SQLTransaction($name) finished" }
        }
    }
}
