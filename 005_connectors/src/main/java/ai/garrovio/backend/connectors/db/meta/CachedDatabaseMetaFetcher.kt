/*
 * Adapts a suspending metadata fetcher to the blocking DatabaseMetaFetcher interface by running
 * each lookup inside runBlocking, bounded by the default subscription timeout. Lookups by request,
 * by id and by request with sample settings each go through their own in-memory cache of at most
 * 128 entries. A repeated key is served from memory, and only a miss calls the loader closure. Id
 * and column lookups turn the EMPTY sentinel into null.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseMetaFetcher
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId
import io.github.reactivecircus.cache4k.Cache
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

data class CachedDatabaseMetaFetcher(val base: SuspendDatabaseMetaFetcher) : DatabaseMetaFetcher {

    /**
     * Keyed by the whole request, so requests that differ in any field are cached separately.
     */
    internal val databaseMetaByConnectorsCache: Cache<ConnectorMetaRequest, List<DatabaseMetaInfo>> =
        Cache.Builder<ConnectorMetaRequest, List<DatabaseMetaInfo>>()
            .maximumCacheSize(CACHE_SIZE)
            .build()

    private val connectorMetaByIdCache: Cache<ConnectorId, ConnectorMeta> =
        Cache.Builder<ConnectorId, ConnectorMeta>()
            .maximumCacheSize(CACHE_SIZE)
            .build()

    /**
     * Keyed by request and sample settings together, so one request sampled with different
     * settings is loaded and stored once per pair.
     */
    private val columnMetaByConnectorsCache: Cache<Pair<ConnectorMetaRequest, SampleSettings>, ColumnTypesMeta> =
        Cache.Builder<Pair<ConnectorMetaRequest, SampleSettings>, ColumnTypesMeta>()
            .maximumCacheSize(CACHE_SIZE)
            .build()

    override val databaseMeta: List<DatabaseMetaInfo> = ArrayList()
    /**
     * Computed only on first access, and that access blocks the calling thread.
     */
    override val connectorMeta: List<ConnectorMeta> by lazy {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        runBlocking(block = CachedDatabaseMetaFetcherClosure3(timeout, this)).toMutableList()
    }
    /**
     * Reading this triggers the connectorMeta load if it has not run yet; duplicate ids collapse
     * in the set.
     */
    override val connectorsId: Set<ConnectorId> by lazy { connectorMeta.mapTo(HashSet()) { it.connectorId } }
    override val columnMeta: Map<ConnectorMetaRequest, ColumnTypesMeta> = LinkedHashMap()

    override fun databaseMetaByConnector(connectorMetaRequest: ConnectorMetaRequest): List<DatabaseMetaInfo> {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        return runBlocking(block = CachedDatabaseMetaFetcherClosure4(timeout, this, connectorMetaRequest))
    }

    /**
     * Each request is a separate blocking, cached call; results are concatenated in request order,
     * and an empty list yields an empty list.
     */
    override fun databaseMetaByConnectors(connectorMetaRequest: List<ConnectorMetaRequest>): List<DatabaseMetaInfo> = connectorMetaRequest.flatMap { databaseMetaByConnector(it) }

    // ConnectorMeta.EMPTY stands for an unknown connector
    override fun connectorMetaById(connectorId: ConnectorId): ConnectorMeta? {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        return runBlocking {
            withTimeout(timeout) {
                // On a miss the closure's result is stored even when it is ConnectorMeta.EMPTY, so
                // an unknown id keeps returning null without reloading until its entry is evicted.
                // A load slower than the timeout makes withTimeout throw out of this method.
                connectorMetaByIdCache.get(
                    connectorId,
                    CachedDatabaseMetaFetcherConnectorMetaByIdConnectorMetaClosure1x1(this@CachedDatabaseMetaFetcher, connectorId)
                )
            }
        }.takeIf { it != ConnectorMeta.EMPTY }
    }

    override fun columnMetaByConnectors(connectorMetaRequest: ConnectorMetaRequest, sampleSettings: SampleSettings): ColumnTypesMeta? {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        return runBlocking {
            withTimeout(timeout) {
                // As with ids, an EMPTY result is cached and reported as null.
                columnMetaByConnectorsCache.get(
                    (connectorMetaRequest to sampleSettings),
                    CachedDatabaseMetaFetcherColumnMetaByConnectorsColumnTypesMetaClosure1x1(
                        this@CachedDatabaseMetaFetcher,
                        connectorMetaRequest,
                        sampleSettings
                    )
                )
            }
        }.takeIf { it != ColumnTypesMeta.EMPTY }
    }

    private companion object {
        private const val CACHE_SIZE: Long = 128
    }
}
