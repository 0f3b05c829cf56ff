/*
 * Resolves connector metadata from ConnectorSource and hands it to ConnectivityStore, which opens,
 * caches and tests the live connections. Every lookup reads metadata from connectorSource again,
 * so the store only holds connections and never acts as the source of truth for which connectors
 * exist. Some connect requests run in a background scope and return before the connection is
 * ready, while connectMultiple and connect wait for the store to finish.
 */
package ai.garrovio.backend.connectors.provider

import ai.garrovio.backend.connectors.db.ConnectivityStore
import ai.garrovio.backend.connectors.db.meta.PostgresMetaFetcher
import ai.garrovio.backend.connectors.db.meta.SnowflakeMetaFetcher
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.TestConnectionMeta
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectorProvider(
    lifetime: Lifetime,
    private val connectivityStore: ConnectivityStore,
    private val connectorSource: ConnectorSource,
    private val connectorMetaPreviewManager: ConnectorMetaPreviewManager
) {

    /**
     * Scope for the fire-and-forget connects started by loadAllWithConnect and getConnectorMeta,
     * built from the constructor's lifetime and the class logger.
     */
    private val scope = buildAppSupervisorCoroutineScope(
        "ConnectorProvider",
        logger,
        lifetime,
        APP_DISPATCHERS_DELAYED_RESULT_TASK
    )
    
    suspend fun find(connectionString: String, type: ConnectorType): ConnectorMeta? {
        // Scans the full list on each call and returns the first connector whose connection string
        // and type both match, or null if none matches.
        return connectorSource.loadAll().find {
            it.connectionString == connectionString && it.type == type
        }
    }
    
    suspend fun reinitializeLocalCache() {
        // Passes the store the whole current list from connectorSource, not just changed entries.
        connectivityStore.initializeLocalCache(connectorSource.loadAll())
    }

    suspend fun invalidate(connectorMeta: ConnectorMeta) {
        connectivityStore.reinitializeConnector(connectorMeta)
    }

    suspend fun getConnectorById(connectorId: ConnectorId): Connector {
        // requireNotNull throws IllegalArgumentException with this message when no connector
        // exists for the id.
        return requireNotNull(getConnectorByIdOrNull(connectorId)) {
            "Connector was not found: $connectorId"
        }
    }
    
    suspend fun getConnectorByIdOrNull(connectorId: ConnectorId): Connector? {
        // Gives the store a loader so it can fetch metadata by id from connectorSource when it
        // needs it; return@getConnectorById returns from the lambda only.
        return connectivityStore.getConnectorById(connectorId) { return@getConnectorById connectorSource.getByConnectorId(it) }
    }
    
    val designTimeDB: Connector
        get() = connectivityStore.designTimeDB
    
    suspend fun loadAllWithConnect(): List<ConnectorMeta> {
        val connectors = connectorSource.loadAll()
        // launch returns at once, so the caller gets the list before any connection finishes, and
        // connect failures never reach the caller.
        scope.launch {
            connectivityStore.connectMultiple(connectors)
        }
        return connectors
    }
    
    /**
     * Returns the connector metadata for [connectorId], or null if there is none
     * @param [connect] if true - connects to external database connector in the background
     */
    suspend fun getConnectorMeta(connectorId: ConnectorId, connect: Boolean = false): ConnectorMeta? {
        return connectorSource.getByConnectorId(connectorId)?.also {
            if(connect)
                // UNDISPATCHED runs connect on the current thread up to its first suspension
                // before getConnectorMeta returns.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    connectivityStore.connect(it)
                }
        }
    }

    suspend fun getAllConnectorIds(): Set<ConnectorId> {
        // Collecting into a hash set drops duplicate ids.
        return connectorSource.loadAll().mapTo(hashSetOf(), ConnectorMeta::connectorId)
    }
    
    /**
     * Ids with no matching metadata are skipped silently. The call waits for connectMultiple, so
     * the returned list is the connectors it was asked to connect.
     */
    suspend fun connectMultiple(connectorIds: Set<ConnectorId>): List<ConnectorMeta> = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
        connectorSource.loadAll().filter {
            connectorIds.contains(it.connectorId)
        }.also { connectivityStore.connectMultiple(it) }
    }
    
    suspend fun connect(connectorMeta: ConnectorMeta): Connector? {
        return connectivityStore.connect(connectorMeta)
    }

    /**
     * Invalidates the external DB metadata caches (currently Postgres and Snowflake).
     */
    fun invalidateExternalCaches() {
        // Calls on the fetcher types themselves, not on per-instance state.
        PostgresMetaFetcher.invalidate()
        SnowflakeMetaFetcher.invalidate()
    }

    suspend fun testConnectorMeta(connectorMeta: ConnectorMeta): TestConnectionMeta {
        return connectivityStore.testConnection(connectorMeta)
    }
    
    suspend fun connectorsMetaPreview(metaPreviewSourceType: MetaPreviewSourceType? = null): List<ConnectorMetaPreview> {
        return connectorMetaPreviewManager.connectorMetaPreview(metaPreviewSourceType)
    }
    
    
    
    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
