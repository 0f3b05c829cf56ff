/*
 * Runs one sampling query against an external database in its own transaction and folds most
 * failures into the returned pair instead of throwing them. invoke opens a transaction, nested in
 * outerTransaction when one is given. It runs the sampling closure under a timeout and records
 * both the outcome and the close-log lambdas that fit that branch. It then closes either the
 * statements alone or the statements and the connection. ignoreErrors decides whether a failure
 * becomes an empty pair, a returned SQLException or a rethrow.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.graph.settings.SampleSettings
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

@Suppress("LongParameterList", "TooGenericExceptionCaught", "SwallowedException", "RethrowCaughtException")
class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure(
  private val name: String,
  private val repetitions: AtomicReference<Int?>,
  private val db: Database,
  private val outerTransaction: Transaction?,
  private val readOnly: Boolean,
  private val ignoreErrors: Boolean,
  private val sampleSettings: SampleSettings,
  private val sourceTable: Table,
  private val columns: List<Column>,
  private val sourceDB: Database,
  private val sourceConnector: Connector,
  private val type: TableType
) : suspend (CoroutineScope) -> Pair<List<ResultRow>?, Exception?> {
  /**
   * Returns (rows, null) on success. Returns (null, null) when the database is already closed or
   * when an error is ignored, and (null, ex) for an SQLException that is not ignored. Any other
   * exception that is not ignored is rethrown after cleanup.
   */
  override suspend fun invoke(scope: CoroutineScope): Pair<List<ResultRow>?, Exception?> {
    // Checked before newTransaction, so a closed database never gets a transaction or connection
    // opened on it.
    if (db.isClosed) {
      logger.warn(DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x1(name))
      return null to null
    }
    // repetitions must hold a value here; if it is null, the !! throws a NullPointerException
    // before any transaction is opened.
    logger.debug(
      DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x2(
        name,
        repetitions.get()!!
      )
    )
    val transaction = db.newTransaction(name, readOnly, outerTransaction)
    var outcome: Pair<List<ResultRow>?, Exception?>
    // Each catch branch sets these lambdas, so the shared close step below logs a message that
    // matches how the query ended.
    var closeConnectionLog: () -> Any?
    var closeStatementsLog: () -> Any?
    try {
      try {
        // If EXTERNAL_DB_QUERY_TIMEOUT elapses, withTimeout cancels the sampling closure. The
        // resulting TimeoutCancellationException is not an SQLException, so it lands in the
        // generic Exception branch.
        val data = withTimeout(
          GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
          DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x3(
            transaction,
            name,
            sampleSettings,
            sourceTable,
            columns,
            sourceDB,
            sourceConnector,
            type
          )
        )
        outcome = data to null
        closeConnectionLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x4(name)
        closeStatementsLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x5(name)
      } catch (ex: SQLException) {
        if (ignoreErrors) {
          outcome = null to null
          closeConnectionLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x6(name)
          closeStatementsLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x7(name)
        } else {
          val cause = ex.cause
          // A BatchUpdateException cause is logged at info instead of warn. In both cases the
          // SQLException is returned in the pair, not thrown.
          if (cause is BatchUpdateException) {
            logger.info(ex, DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x8(name, ex))
          } else {
            logger.warn(ex, DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x9(name, ex))
          }
          outcome = null to ex
          closeConnectionLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x10(name)
          closeStatementsLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x11(name)
        }
      } catch (ex: Exception) {
        // Non-SQL exceptions, timeouts included, propagate unless ignoreErrors is set, and the
        // rethrow passes through the outer Throwable catch first.
        if (!ignoreErrors) {
          logger.error(ex, DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x14(name, ex))
          throw ex
        }
        outcome = null to null
        closeConnectionLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x12(name)
        closeStatementsLog = DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x13(name)
      }
    } catch (ex: Throwable) {
      // Reached by that rethrow or by any Throwable that is not an Exception. It repeats the
      // normal-path cleanup so the transaction's resources are released before the error
      // propagates.
      if (outerTransaction == null) {
        logger.debug(DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x15(name))
        transaction.closeStatementsAndConnection()
      } else {
        logger.debug(DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x16(name))
        transaction.closeStatements()
      }
      throw ex
    }
    // Only a transaction that owns its connection closes it; nested ones just close their statements
    if (outerTransaction == null) {
      logger.debug(closeConnectionLog)
      transaction.closeStatementsAndConnection()
    } else {
      logger.debug(closeStatementsLog)
      transaction.closeStatements()
    }
    return outcome
  }
}
