/*
 * Runs one attempt of a data import inside a database transaction and reports the outcome as a
 * pair of result and exception. It opens a transaction, passing along the outer transaction if
 * there is one, and runs the import body under the external query timeout. Then it releases
 * resources. With no outer transaction it closes both statements and connection; otherwise it
 * closes only the statements. SQL failures are returned as the second element rather than thrown,
 * and other exceptions are rethrown. When ignoreErrors is set, any Exception yields (null, null).
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeout

@Suppress("LongParameterList", "ReturnCount")
class DataImporterImportDataInlinedTransactionDefaultClosure(
  private val name: String,
  private val repetitions: AtomicReference<Int?>,
  private val db: Database,
  private val outerTransaction: Transaction?,
  private val readOnly: Boolean,
  private val ignoreErrors: Boolean,
  private val connector: Connector,
  private val flowSettings: FlowSettings,
  private val importer: DataImporter,
  private val fileDataImage: FileDataImage,
  private val elementsToReadLog: Long,
  private val batchSize: Int,
  private val fields: Map<Int, Pair<String, FunctionImplBase>>,
  private val table: Table,
  private val physicalTableSchema: PhysicalTableSchema,
  private val rowsFlow: Flow<LoadedRows>
) : suspend (CoroutineScope) -> Pair<Unit?, Exception?> {

  override suspend fun invoke(scope: CoroutineScope): Pair<Unit?, Exception?> {
    // A closed database skips the attempt and returns (null, null), the same pair an ignored error
    // produces.
    return if (db.isClosed) {
        logger.warn(DataImporterImportDataInlinedTransactionDefaultClosure1x1(name))
        null to null
    } else {
        // repetitions must hold a value here; a null would throw NullPointerException before any
        // transaction is opened.
        logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!))

        // The transaction is created before the try so every catch branch and the success path can
        // release it.
        val sameThreadSql = db.newTransaction(name, readOnly, outerTransaction)
        val result = try {
            // When the timeout expires, withTimeout throws TimeoutCancellationException. That is
            // not an SQLException, so it falls to the generic Exception branch below.
            withTimeout(
                GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                DataImporterImportDataInlinedTransactionDefaultClosure1x3(
                    sameThreadSql,
                    name,
                    connector,
                    flowSettings,
                    importer,
                    fileDataImage,
                    elementsToReadLog,
                    batchSize,
                    fields,
                    table,
                    physicalTableSchema,
                    rowsFlow
                )
            )
        } catch (e: SQLException) {
            // With ignoreErrors, an SQL failure is swallowed with only a debug log: resources are
            // released and (null, null) is returned.
            if (ignoreErrors) {
                // With no outer transaction the connection is closed along with the statements;
                // inside an outer transaction only the statements are closed, leaving the
                // connection open.
                if (outerTransaction == null) {
                    logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x6(name))
                    sameThreadSql.closeStatementsAndConnection()
                } else {
                    logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x7(name))
                    sameThreadSql.closeStatements()
                }
                // Returning here skips the cleanup after the try, which is why every branch closes
                // resources itself.
                return null to null
            }

            // A batch update failure wrapped as the cause is logged at info; any other SQL failure
            // is logged at warn.
            if (e.cause is BatchUpdateException) {
                logger.info(e, DataImporterImportDataInlinedTransactionDefaultClosure1x8(name, e))
            } else {
                logger.warn(e, DataImporterImportDataInlinedTransactionDefaultClosure1x9(name, e))
            }

            if (outerTransaction == null) {
                logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x10(name))
                sameThreadSql.closeStatementsAndConnection()
            } else {
                logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x11(name))
                sameThreadSql.closeStatements()
            }
            // The SQL error is handed back as the second element instead of being thrown.
            return null to e
        } catch (e: Exception) {
            // A non-SQL Exception, including a timeout, is rethrown after cleanup unless
            // ignoreErrors is set.
            if (ignoreErrors) {
                if (outerTransaction == null) {
                    logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x12(name))
                    sameThreadSql.closeStatementsAndConnection()
                } else {
                    logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x13(name))
                    sameThreadSql.closeStatements()
                }
                return null to null
            }

            logger.error(e, DataImporterImportDataInlinedTransactionDefaultClosure1x14(name, e))
            if (outerTransaction == null) {
                logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x15(name))
                sameThreadSql.closeStatementsAndConnection()
            } else {
                logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x16(name))
                sameThreadSql.closeStatements()
            }
            throw e
        } catch (e: Throwable) {
            // Throwables that are not Exceptions ignore the ignoreErrors flag: resources are
            // closed and the throwable always propagates.
            if (outerTransaction == null) {
                logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x15(name))
                sameThreadSql.closeStatementsAndConnection()
            } else {
                logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x16(name))
                sameThreadSql.closeStatements()
            }
            throw e
        }
        // This point is reached only on success, and the same close rule applies before the result
        // is returned.
        if (outerTransaction == null) {
            logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x4(name))
            sameThreadSql.closeStatementsAndConnection()
        } else {
            logger.debug(DataImporterImportDataInlinedTransactionDefaultClosure1x5(name))
            sameThreadSql.closeStatements()
        }
        // On success, the body's value is paired with a null exception.
        result to null
    }
  }
}
