package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.core.api.database.SqlMeta

internal class SnowflakeMetaFetcherFetchSqlMetaOnDemandClosure2(
  private val connector: Connector,
  private val sql: String
) : suspend () -> SqlMeta {
  override suspend fun invoke(): SqlMeta {
    val name = "SnowflakeSqlMeta"
    return connector.db.transaction(name) { transaction ->
      val startTimeInNanos = connector.executeSql(transaction, sql, null)
      SqlMeta(
        executionTimeInSeconds =
          (System.nanoTime() - startTimeInNanos).toDouble() / 1_000_000_000.0
      )
    }
  }
}
