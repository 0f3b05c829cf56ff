/*
 * Runs as the suspending body of one database transaction, streaming a table's rows into a table
 * data builder. It sets the session time zone, selects either the given columns plus meta columns
 * or all columns, and orders first by the caller's order, then by the system row id. In each row,
 * column 0 is the deleted flag and column 1 is the system row id. The transaction commits only
 * after every row has been appended.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlinx.coroutines.CoroutineScope

// Transaction body: reads the table rows and appends them to the table data builder
class DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x3(
	private val transaction: Transaction,
	private val name:        String,
	private val db:          Database,
	private val flowSettings:FlowSettings,
	private val columns:     List<Expression>,
	private val table:       Table,
	private val orderBy:     Collection<OrderByExpr>,
	private val tableDataBuilder: TableDataBuilder,
	private val columnsCount:    Int,
	private val metaColumnsSize: Int
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Set before the select so that the query runs under the flow's time zone.
		db.setTimezone(transaction, flowSettings.dateTime().timeZone)
		(if (columns.isNotEmpty()) (table.addMetaAndSelect(columns)) else (table.selectAll()))
			.orderBy(orderBy)
			.orderBy(DBDesignExecutor.getOrderBySystemRowId(table))
			.notForUpdate()
			.iterator(transaction)
			.asSequence()
			.forEachIndexed { rowIndex, row ->
				val isDeleted = (row[0] as Boolean?) != false //if the field is not filled in, the row is treated as deleted
				// A null id falls back to the zero-based result position, so the third row gets 2.
				val systemRowId = (row[1] as Long?)?.toInt() ?: rowIndex
				// The data width excludes the meta columns: 7 columns with 2 meta give 5 values.
				tableDataBuilder.appendRow(
					systemRowId,
					isDeleted,
					columnsCount - metaColumnsSize,
					DBDesignExecutorLoadRowsToTableBuilderClosure3x1x1x1(row, metaColumnsSize)
				)
			}
		// This is reached only after iteration finishes, so an exception while reading rows skips
		// the commit.
		transaction.commit()
		logger.debug { "SQLTransaction($name) finished" }
	}
}
