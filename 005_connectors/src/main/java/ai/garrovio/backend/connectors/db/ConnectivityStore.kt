/*
 * Keeps a mutex-guarded in-memory map of live connectors by id, plus a per-id count of failed
 * connection attempts. connect hands back a cached live connector, or asks the factory for a new
 * one unless too many attempts have failed; success caches it and clears the count, and an
 * exception raises the count. Before a cached connector is replaced or the cache is cleared,
 * release returns its metadata connection to the pool. Batch paths connect uncached metas in
 * parallel and warn when a batch is slow.
 */
package ai.garrovio.backend.connectors.db

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.TestConnectionMeta
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectivityStore(
    internal val lifetime: Lifetime,
    private val designTimeDb: ExecutionDB,
    internal val connectorFactory: ConnectorFactory
) {
    companion object {
        internal val logger = KotlinLogging.logger { }
        /**
         * Because connect compares with >, a value of 1 allows two failing attempts: after them
         * the count is 2, and every later connect returns null without calling the factory.
         */
        const val GIVE_UP_AFTER_ERROR_CONNECTIONS = 1
    }

    /**
     * Guards both maps and is held only for short map operations, never across connectorFactory
     * calls. Kotlin's Mutex is not reentrant, so readConnectorById must not be called while it is
     * held.
     */
    private val storeLock = Mutex()
    internal val connectors = hashMapOf<ConnectorId, Connector>()
    /**
     * Failure counts per id, removed after a successful connect and set back to 0 by
     * reinitializeConnector.
     */
    private val errorConnectors = hashMapOf<ConnectorId, Int>()

    internal suspend fun isLocalCacheEmpty() = storeLock.withLock { connectors.isEmpty() }

    private suspend fun invalidateLocalCache() = storeLock.withLock { connectors.values.forEach(::release); connectors.clear() }

    /** Gives back the connection of the shared pool that a dropped [connector] holds for its meta data; the pool stays open. */
    private fun release(connector: Connector?) = connector?.db?.takeUnless { it.isClosed }?.fetchMetaConnection()?.close()

    /**
     * The filter has to run before invalidateLocalCache, because afterwards the cache is empty and
     * nothing would count as live. The kept metas are then connected again from scratch.
     */
    internal suspend fun initializeLocalCache(connectors: List<ConnectorMeta>) {
        // Keep only connectors that currently have a live connection
        val savedConnectors = connectors.filter {
            readConnectorById(it.id) != null
        }
        this.invalidateLocalCache()
        this.connectMultiple(savedConnectors)
    }

    suspend fun connect(connectorMeta: ConnectorMeta): Connector? {
        val connectorId = connectorMeta.connectorId
        // Return existing live connector.
        var connector: Connector? = this.readConnectorById(connectorId)
        if (connector != null) {
            return connector
        }
        logger.info { "Initiate connector for ${connectorMeta.name}" }

        // The count is read under the lock, but the factory call below runs without it.
        val giveUp: Boolean = storeLock.withLock {
            val countErrors = errorConnectors.getOrElse(connectorId) { 0 }
            countErrors > GIVE_UP_AFTER_ERROR_CONNECTIONS
        }
        if (giveUp) {
            logger.info { "Connect for ${connectorMeta.name} was failed" }
            return null
        }

        // An exception raises the failure count. A null from the factory also ends in null but
        // leaves the count unchanged.
        connector = try {
            this.connectorFactory.createConnection(this.lifetime, connectorMeta)
        } catch (e: Exception) {
            logger.warn { "Connectivity error: ${e.message}" }
            storeLock.withLock {
                val countErrors = errorConnectors.getOrElse(connectorId) { 0 }
                errorConnectors[connectorId] = countErrors + 1
            }
            null
        } ?: return null

        logger.info { "Connect for ${connectorMeta.name} was initiated" }

        storeLock.withLock {
            connectors[connectorId] = connector
            errorConnectors.remove(connectorId)
        }
        return connector
    }

    private suspend fun reconnect(connectorMeta: ConnectorMeta): ConnectorMeta {
        // The old entry is removed first so that readConnectorById inside connect cannot return
        // it. The meta is returned whether or not connect succeeds.
        storeLock.withLock { release(connectors.remove(connectorMeta.connectorId)) }
        this.connect(connectorMeta)
        return connectorMeta
    }

    val designTimeDB: Connector
        get() = designTimeDb as Connector

    suspend fun getConnectorById(
        connectorId: ConnectorId,
        connectorLoader: suspend (ConnectorId) -> ConnectorMeta?
    ): Connector? = withContext(
        APP_DISPATCHERS_DELAYED_RESULT_TASK,
        ConnectivityStoreGetConnectorByIdClosure2(connectorId, this, connectorLoader)
    )

    /**
     * An equal meta on the live cached connector means nothing changed. Otherwise the failure
     * count is cleared so that earlier failures cannot block the reconnect.
     */
    suspend fun reinitializeConnector(connectorMeta: ConnectorMeta): ConnectorMeta {
        val existsConnector = this.readConnectorById(connectorMeta.connectorId)
        return if (connectorMeta == existsConnector?.connectorMeta) {
            connectorMeta
        } else {
            // reset error connection counter
            storeLock.withLock { errorConnectors[connectorMeta.connectorId] = 0 }
            reconnect(connectorMeta)
        }
    }

    /**
     * Connect to multiple connectors.
     * @return `List` of `Connector?`. "null" for connectors that were not initialized.
     */
    suspend fun connectMultiple(connectorMetas: List<ConnectorMeta>): List<Connector?> {
        // Only slow runs are logged
        val onlyWarnings = true
        // The resulting list has one entry per meta that was not already live, so it can be
        // shorter than connectorMetas.
        val connectDuration = measureTimedValue {
            // Skip connectors that already have a live connection
            val savedConnectors = connectorMetas.filter {
                readConnectorById(it.connectorId) == null
            }

            // At most 4 connects run at the same time on the delayed-result dispatcher.
            savedConnectors.mapParallel(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                4
            ) { connectorMeta -> connect(connectorMeta) }
        }

        when {
            connectDuration.duration > 20.seconds ->
                logger.warn(ConnectivityStoreClosure(connectDuration.duration, this))
            !onlyWarnings ->
                logger.debug(ConnectivityStoreClosure2(connectDuration.duration, this))
        }

        return connectDuration.value
    }

    /**
     * Test connectivity with credentials.
     * @param meta Connector that contain connector's credentials.
     */
    suspend fun testConnection(meta: ConnectorMeta): TestConnectionMeta {
        return withContext(
            APP_DISPATCHERS_DELAYED_RESULT_TASK,
            ConnectivityStoreTestConnectionClosure2(meta, this)
        )
    }

    /**
     * Find an initialized live data connector by connector id.
     * @param connectorId The connector id.
     */
    internal suspend fun readConnectorById(connectorId: ConnectorId): Connector? {
        return storeLock.withLock {
            // A cached connector that is no longer alive stays in the map but is reported as
            // absent. The next successful connect overwrites it.
            connectors[connectorId]?.takeIf { it.isAlive }
        }
    }
}
