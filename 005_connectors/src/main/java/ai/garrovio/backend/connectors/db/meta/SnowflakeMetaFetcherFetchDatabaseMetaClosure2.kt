/*
 * Runs one metadata query for a Snowflake unit as a suspend function that returns a DatabaseUnit.
 * invoke opens a fresh transaction on the connector's database and passes it to the x1x3 closure
 * under the external query timeout. It then closes the transaction's statements and connection.
 * The resulting pair of result and exception decides whether the loop returns, retries or throws.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.IgnoreSQLException
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The constructor values go unchanged into the query closure, and this class only manages the
 * transaction around it.
 */
internal class SnowflakeMetaFetcherFetchDatabaseMetaClosure2(
  private val connector:Connector,
  private val dbName:String,
  private val schema:String,
  private val unitType:TableType,
  private val unit:String
):suspend ()->DatabaseUnit{
  override suspend fun invoke():DatabaseUnit{
    val db = connector.db
    val name = "SnowflakeFetchDatabaseMeta"
    val ignoreErrors = true
    val readOnly = false
    // With no outer transaction, the finally branch closes the connection as well as the
    // statements.
    val outerTransaction:Transaction? = null
    var repetitions = 0
    var savedException:Exception? = null
    // Retries the transaction up to three times, batch update failures abort at once
    while(true){
      // NonCancellable lets the block and its finally cleanup finish even if the caller is
      // cancelled, while the inner timeout still applies.
      val (result, exception) = withContext<Pair<DatabaseUnit?,Exception?>>(NonCancellable) {
        // A closed database gives neither a result nor an exception, which also ends in
        // IgnoreSQLException below.
        if(db.isClosed){
          logger.warn(SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x1(name))
          return@withContext Pair(null,null)
        }
        logger.debug(SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x2(name,repetitions))
        val transaction = db.newTransaction(name,readOnly,outerTransaction)
        try{
          // A timeout throws TimeoutCancellationException, which is an Exception, so the generic
          // catch handles it.
          val queryResult = withTimeout(
            GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
            SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x3(transaction,name,connector,dbName,schema,unitType,unit)
          )
          queryResult to null
        } catch(e:SQLException){
          if(ignoreErrors) return@withContext null to null
          if(e.cause is BatchUpdateException){
            logger.info(e,SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x8(name,e))
          } else {
            logger.warn(e,SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x9(name,e))
          }
          null to e
        } catch(e:Exception){
          if(ignoreErrors) return@withContext null to null
          logger.error(e,SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x14(name,e))
          throw e
        } finally {
          if(outerTransaction == null){
            logger.debug(SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x4(name))
            transaction.closeStatementsAndConnection()
          } else {
            logger.debug(SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x5(name))
            transaction.closeStatements()
          }
        }
      }
      if(exception == null){
        if(result == null && ignoreErrors){
          throw IgnoreSQLException("Catch this error in development, no exception or result")
        }
        // Reaching here means there is no exception and the result is non-null, so the cast holds.
        return result as DatabaseUnit
      }
      savedException = exception
      // Failures caused by BatchUpdateException skip the counter and abort on the first failure.
      if(exception.cause !is BatchUpdateException){
        repetitions++
        if(repetitions < 3) continue
      }
      logger.error(savedException) { "SQLTransaction($name) failed ${repetitions + 1} times without success, abort" }
      throw IllegalStateException("SQLTransaction($name) failed ${repetitions + 1} times without success, abort", savedException)
    }
  }
}
