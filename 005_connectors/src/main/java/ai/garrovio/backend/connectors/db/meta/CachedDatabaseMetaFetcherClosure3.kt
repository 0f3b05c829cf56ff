/*
 * Runs the fetcher's base lookup of all connector metadata as a suspend function of a coroutine
 * scope, bounded by a time limit.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

class CachedDatabaseMetaFetcherClosure3(
    private val timeout: Duration,
    private val fetcher: CachedDatabaseMetaFetcher,
) : suspend (CoroutineScope) -> List<ConnectorMeta> {
    override suspend fun invoke(scope: CoroutineScope): List<ConnectorMeta> {
        // If the lookup runs past timeout, withTimeout cancels it and throws
        // TimeoutCancellationException instead of returning a list.
        return withTimeout(timeout) {
            fetcher.base.getConnectorsMeta()
        }
    }
}
