/*
 * Performs one attempt at reading a page of an external table, as a suspend closure that returns
 * either the page paired with a Long, or an error. It opens a transaction on db, passing
 * outerTransaction when present. It then hands that transaction and the paging arguments to the
 * 1x3 closure, which withTimeout bounds by the external query timeout. Failures are returned in
 * the pair, rethrown, or dropped according to ignoreErrors, and cleanup runs on every exit path.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure(
	private val name: String,
	private val repetitions: AtomicReference<Int?>,
	private val db: Database,
	private val outerTransaction: Transaction?,

	private val readOnly: Boolean,

	private val ignoreErrors: Boolean,
	
	private val setupDB: (Transaction) -> Unit,

	private val tableName: String,
	private val tableDefinition: TableDefinition,
	private val offset: Long,
	private val currentOffset: AtomicReference<Long?>,
	private val pageSize: Int,
	private val table: Table,
	private val columnsCount: Int,
) : suspend (CoroutineScope) -> Pair<Pair<TableDataBuilder, Long>?, Exception?> {

	override suspend fun invoke(scope: CoroutineScope): Pair<Pair<TableDataBuilder, Long>?, Exception?> {
		// A closed database returns (null, null) without opening a transaction, the same result an
		// ignored error gives.
		if (db.isClosed) {
			logger.warn(DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x1(name))
			return null to null
		}
		// repetitions must be set before invoke; a null value makes !! throw before any
		// transaction exists.
		logger.debug(DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))
		val transaction = db.newTransaction(
			name,
			readOnly = readOnly,
			outerTransaction,
		)
		return try {
			val output = withTimeout(
				GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
				DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x3(
					transaction,
					name,
					setupDB,
					tableName,
					tableDefinition,
					offset,
					currentOffset,
					pageSize,
					table,
					columnsCount,
				),
			)
			output to null
		} catch (e: SQLException) {
			// With ignoreErrors, any SQLException becomes (null, null) and is not logged.
			if(ignoreErrors) {
				null to null
			} else if (e.cause is BatchUpdateException) {
				logger.info(e, DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x8(name, e))
				null to e
			} else {
				logger.warn(e, DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x9(name, e))
				null to e
			}
		} catch (e: Exception) {
			if(ignoreErrors) {
				null to null
			} else {
				logger.error(e, DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x14(name, e))
				throw e
			}
		} finally {
			// an outer transaction keeps its connection open, only the statements are released
			if (outerTransaction == null) {
				logger.debug(DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x4(name))
				transaction.closeStatementsAndConnection()
			} else {
				logger.debug(DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x5(name))
				transaction.closeStatements()
			}
		}
	}
}
