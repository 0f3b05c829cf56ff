/*
 * Tests connectivity for a connector described only by metadata. It builds a connection through
 * the store's factory and hands it to the Postgres or Snowflake meta fetcher chosen by type. A
 * failure that is an Exception is logged as a warning and rethrown unchanged, so callers still see
 * the original error.
 */
package ai.garrovio.backend.connectors.db

import ai.garrovio.backend.connectors.db.meta.PostgresMetaFetcher
import ai.garrovio.backend.connectors.db.meta.SnowflakeMetaFetcher
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.TestConnectionMeta
import kotlinx.coroutines.CoroutineScope

internal class ConnectivityStoreTestConnectionClosure2(
    private val meta: ConnectorMeta,
    private val store: ConnectivityStore
) : suspend (CoroutineScope) -> TestConnectionMeta {
    override suspend fun invoke(scope: CoroutineScope): TestConnectionMeta {
        val connectorId = meta.connectorId
        try {
            ConnectivityStore.logger.debug { "Fetch test connection meta for (connectorName=${meta.name}, connectorId=$connectorId)" }
            // Under the factory's shown code, the database is tied to the store's lifetime, so it
            // is closed when that lifetime terminates, not when this test returns.
            val connector = store.connectorFactory.createConnection(store.lifetime, meta)
            val type = meta.type
            // Any other type throws NotImplementedError, which is an Error rather than an
            // Exception, so the catch below lets it pass without logging it.
            return when (type) {
                ConnectorType.Postgres -> PostgresMetaFetcher.testConnection(connector)
                ConnectorType.Snowflake -> SnowflakeMetaFetcher.testConnection(connector)
                else -> throw NotImplementedError("This connector($type) doesn't have sufficient method for fetching metadata")
            }
        } catch (e: Exception) {
            ConnectivityStore.logger.warn { "Test connectivity error:${e.message}" }
            throw e
        }
    }
}
