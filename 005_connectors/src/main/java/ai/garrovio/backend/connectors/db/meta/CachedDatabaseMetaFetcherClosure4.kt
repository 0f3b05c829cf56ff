/*
 * Loads database metadata for one connector request under a time limit, going through the
 * fetcher's per-request cache, whose loader calls the base fetcher.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.types.connectors.ConnectorMetaRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

class CachedDatabaseMetaFetcherClosure4(
    private val timeout: Duration,
    private val fetcher: CachedDatabaseMetaFetcher,
    private val connectorMetaRequest: ConnectorMetaRequest,
) : suspend (CoroutineScope) -> List<DatabaseMetaInfo> {
    override suspend fun invoke(scope: CoroutineScope): List<DatabaseMetaInfo> {
        return withTimeout(timeout) {
            // The request is the cache key, and the lambda is the loader handed to the cache; the
            // timeout wraps the whole cache call, loading included.
            fetcher.databaseMetaByConnectorsCache.get(connectorMetaRequest) {
                fetcher.base.databaseMetaByConnector(connectorMetaRequest)
            }
        }
    }
}
