/*
 * Fetches SqlMeta for a SQL string on demand, inside a transaction on the connector's db labelled
 * SnowflakeSqlMeta.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.core.api.database.SqlMeta
import kotlinx.coroutines.coroutineScope

internal class SnowflakeMetaFetcherFetchSqlMetaOnDemandClosure2(
  private val connector: Connector,
  private val sql: String
) : suspend () -> SqlMeta {
  override suspend fun invoke(): SqlMeta {
    val name = "SnowflakeSqlMeta"
    return transaction(connector.db, name) {
      // Passes the transaction receiver, label, connector and SQL to a child coroutine scope,
      // whose result becomes the SqlMeta.
      coroutineScope(SnowflakeMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x3(this, name, connector, sql))
    }
  }
}
