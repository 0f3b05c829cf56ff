/*
 * Keeps the whole connector list from the server's "getAll" call in a single-entry cache, held for
 * five minutes after it is written. The full list, the id set, lookups by id and lookups by
 * external id are answered from that map, and getOrNull asks the server for one id only when the
 * map lacks it. Every create, bulk create, item creation, update and delete drops the cache once
 * the server call returns, so the next read fetches the list again. getCount always asks the
 * server.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.minutes

/**
 * The connectors kept by the sync server. The list is fetched once and cached for a while; each change
 * made through this client drops the cache.
 */
class ConnectorsRepositoryClient(
    client: HttpClient,
    @Suppress("UNUSED_PARAMETER") appRemoteConfigSource: AppRemoteConfigSource,
) : IdRepositoryClient<ConnectorId, ConnectorMeta>(client, typeOf<ConnectorMeta>()), ConnectorsRepository {

    /**
     * Only the key true is ever used, so a size of one is enough.
     */
    private val connectorsCache: Cache<Boolean, Map<ConnectorId, ConnectorMeta>> =
        Cache.Builder<Boolean, Map<ConnectorId, ConnectorMeta>>()
            .maximumCacheSize(1)
            .expireAfterWrite(5.minutes)
            .build()

    override fun ConnectorId.toStr(): String = id

    /**
     * The loader runs only on a miss; entries are keyed by connectorId, so if the server lists an
     * id twice, the later entry wins.
     */
    private suspend fun fillCache(): Map<ConnectorId, ConnectorMeta> =
        connectorsCache.get(true) { callGetList<ConnectorMeta>("getAll").associateBy { it.connectorId } }

    override fun invalidate() {
        connectorsCache.invalidateAll()
    }

    override suspend fun getAll(): List<ConnectorMeta> = fillCache().values.toList()

    override suspend fun loadAll(): List<ConnectorMeta> = getAll()

    /**
     * On a miss, for example a connector created by another client within the five minutes, it
     * makes one server call; the result is not added to the cached map.
     */
    override suspend fun getOrNull(id: ConnectorId): ConnectorMeta? =
        fillCache()[id] ?: callNullableGetOrThrow<ConnectorMeta>("getOrNull/${id.toStr()}")

    override suspend fun getByConnectorId(connectorId: ConnectorId): ConnectorMeta? = getOrNull(connectorId)

    override suspend fun getByExternalConnectorId(externalConnectorId: String): ConnectorMeta? =
        getAll().firstOrNull {
            it.isExternalEltConnector && it.externalEltDelegate.externalEltConnectorId == externalConnectorId
        }

    /**
     * Ids that neither the cache nor the server knows are dropped, so the result can be shorter
     * than ids.
     */
    override suspend fun getList(ids: List<ConnectorId>): List<ConnectorMeta> = ids.mapNotNull { getOrNull(it) }

    override suspend fun getAllConnectorsId(): Set<ConnectorId> = fillCache().keys

    override suspend fun getCount(): Int = callGetOrThrow("getCount")

    /**
     * invalidate runs only if the POST succeeds; a call that throws leaves the cached list in
     * place.
     */
    override suspend fun create(connectorMeta: ConnectorMeta): ConnectorId =
        callPostOrThrow<ConnectorMeta, ConnectorId>("create", connectorMeta).also { invalidate() }

    override suspend fun bulkCreate(connectorsMeta: List<ConnectorMeta>, clearBeforeCreate: Boolean): List<ConnectorId> =
        callPostOrThrow<List<ConnectorMeta>, List<ConnectorId>>("bulkCreate/$clearBeforeCreate", connectorsMeta)
            .also { invalidate() }

    override suspend fun createItems(items: List<ConnectorMeta>): Map<ConnectorId, ConnectorId> =
        callPostOrThrow<List<ConnectorMeta>, Map<ConnectorId, ConnectorId>>("createItems", items).also { invalidate() }

    override suspend fun updateConnector(connectorMeta: ConnectorMeta) {
        callPutWithoutResponse("updateConnector", connectorMeta).getOrThrow()
        invalidate()
    }

    /**
     * The server call comes first; the cache is dropped only after it returns without throwing.
     */
    override suspend fun delete(id: ConnectorId) {
        super.delete(id)
        invalidate()
    }

    override suspend fun deleteAll() {
        super.deleteAll()
        invalidate()
    }
}
