/*
 * Coordinates connector management across the repository, the connector provider, the external ELT
 * manager and store, the database meta fetcher and the share manager. Read paths load connectors,
 * keep those matching the requested delegate type, and refresh the state of external ELT
 * connectors that are not yet ready. A refreshed state is persisted through updateConnector, which
 * writes the repository and then invalidates the provider's entry. Many methods catch exceptions,
 * log them, and return null or false instead of throwing. Deletion clears the external ELT
 * connector and any user destination before removing the repository row.
 */
package ai.garrovio.backend.api.connectors

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.connectors.provider.ExternalELTConnectorManager
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.connector.ExternalELTStore
import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.connectors.ConnectorDelegateType
import ai.garrovio.types.connectors.ConnectorDescriptor
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.PingResult
import ai.garrovio.types.connectors.PingStatus
import ai.garrovio.types.connectors.TestConnectionMeta
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.ExternalELTConnectorMetaRequest
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.system.measureTimeMillis

/**
 * Holds no state of its own beyond the injected collaborators, so concurrent calls share only what
 * those collaborators share.
 */
class ConnectorController(
    private val connectorProvider: ConnectorProvider,
    private val connectorsRepository: ConnectorsRepository,
    private val externalELTConnectorManager: ExternalELTConnectorManager,
    private val externalELTStore: ExternalELTStore,
    private val suspendDatabaseMetaFetcher: SuspendDatabaseMetaFetcher,
    private val shareManager: ShareManager
) {

    /**
     * Both previews go through the same provider call and differ only in the source type, FIVETRAN
     * here and SQL_DATABASE below.
     */
    suspend fun connectorsMetaPreview(): List<ConnectorMetaPreview> =
        connectorProvider.connectorsMetaPreview(MetaPreviewSourceType.FIVETRAN)

    suspend fun warehouseMetaPreview(): List<ConnectorMetaPreview> =
        connectorProvider.connectorsMetaPreview(MetaPreviewSourceType.SQL_DATABASE)

    /**
     * Clears the meta fetcher's external caches first and then the provider's, so later previews
     * and column or database meta lookups fetch fresh data.
     */
    fun invalidateConnectorsMetaCache() {
        suspendDatabaseMetaFetcher.invalidateExternalCaches()
        connectorProvider.invalidateExternalCaches()
    }

    /**
     * Fetches the column meta for the given requests and sampleSettings and returns a map of request to ColumnTypesMeta
     * @param connectorMetaRequests the requests to fetch the column meta for
     * @param sampleSettings the sample settings to use for fetching the column meta
     * @return a map of request to ColumnTypesMeta; requests that failed or returned no meta are left out
     */
    suspend fun getColumnMetaInfo(
        connectorMetaRequests: List<ConnectorMetaRequest>,
        sampleSettings: SampleSettings
    ): Map<ConnectorMetaRequest, ColumnTypesMeta?> =
        connectorMetaRequests.mapParallel(APP_DISPATCHERS_DELAYED_RESULT_TASK) { request ->
            try {
                // Each request runs in parallel on the delayed-result dispatcher, and a request
                // that throws yields null instead of a pair. filterNotNull drops those failures,
                // and the next filter drops pairs whose meta is null. So the map values are never
                // null in practice. For example, three requests where one throws and one returns
                // null meta give a map with a single entry.
                request to suspendDatabaseMetaFetcher.columnMetaByConnectors(request, sampleSettings)
            } catch (e: Exception) {
                // The exception is passed to the logger, so the stack trace is kept. The other
                // handlers in this class log only the message.
                logger.error(e) { "Failed to fetch column info in ${request.connectorId}: ${e.message}" }
                null
            }
        }.filterNotNull()
            .filter { it.second != null }
            .toMap()

    /**
     * Fetches the db meta for the given requests and returns a list of DatabaseMetaInfo
     * @param connectorMetaRequests the requests to fetch the db meta for
     * @return a list of DatabaseMetaInfo with the db meta for each request
     */
    suspend fun getDatabaseMeta(connectorMetaRequests: List<ConnectorMetaRequest>): List<DatabaseMetaInfo> =
        suspendDatabaseMetaFetcher.databaseMetaByConnectors(connectorMetaRequests)

    /**
     * Loads every connector and counts in memory using the same type filter as loadAllConnectors,
     * so the count and the list length agree for the same type.
     */
    suspend fun getConnectorsCount(type: ConnectorDelegateType): Int = connectorsRepository
        .loadAll()
        .count { connectorDelegateTypeFilter(type, it) }

    /**
     * Each connector's status is refreshed in parallel. A null userId makes fillConnectorStatus
     * return each connector unchanged, so nothing is refreshed or persisted.
     */
    suspend fun loadAllConnectors(userId: String?, type: ConnectorDelegateType): List<ConnectorMeta> = connectorsRepository
        .loadAll()
        .filter { connectorDelegateTypeFilter(type, it) }
        .mapParallel(APP_DISPATCHERS_DELAYED_RESULT_TASK) { connector -> fillConnectorStatus(userId, connector) }

    /**
     * Returns the input unchanged when there is no user, the connector is not external ELT, it is
     * already ready, the remote fetch fails, or the update fails. Otherwise it persists the
     * fetched state and returns it, so a read can write to the repository.
     */
    private suspend fun fillConnectorStatus(userId: String?, connector: ConnectorMeta): ConnectorMeta {
        if (userId == null || !connector.isExternalEltConnector) return connector
        // Ready connectors skip the remote call, which limits remote fetches to connectors whose
        // activation may still change.
        if (connector.externalEltDelegate.isReady) return connector
        val connectorWithState = try {
           externalELTConnectorManager.fetchExternalConnector(userId, connector)
        } catch (e: Exception) {
            logger.error { "Can't fetch status for connector (${connector.connectorId}, ${connector.externalEltDelegate.externalEltConnectorId}): ${e.message}" }
            null
        }
        // A failed or empty fetch falls back to the stored meta, so one unreachable ELT connector
        // does not fail the whole list.
        if (connectorWithState == null) return connector
        logger.info { "Refresh connector meta (${connector.connectorId}, ${connector.externalEltDelegate.externalEltConnectorId}): " +
                "activated=${connectorWithState.externalEltDelegate.isActivated}, " +
                "ready=${connectorWithState.externalEltDelegate.isReady}, " +
                "paused=${connectorWithState.externalEltDelegate.isPaused}" }
        // updateConnector returns null when it fails, and the elvis falls back to the unrefreshed
        // connector.
        return updateConnector(connectorWithState) ?: connector
    }

    /**
     * The owner is resolved through the share manager one connector at a time, after the parallel
     * status refresh has finished.
     */
    suspend fun loadAllConnectorDescriptors(userId: String?, type: ConnectorDelegateType): List<ConnectorDescriptor> =
        loadAllConnectors(userId, type).map { connector ->
            ConnectorDescriptor(
                id = connector.connectorId,
                definition = connector,
                owner = shareManager.getUserById(connector.owner),
                sharedMembers = connector.sharedMembers
            )
        }

    /**
     * Keeps connectors with no permissions or whose permissions owner equals userId. When userId
     * is null, only connectors with null permissions or a null owner remain.
     */
    suspend fun loadAllWarehousesByUser(userId: String?): List<ConnectorMeta> = loadAllConnectors(userId, ConnectorDelegateType.WAREHOUSE)
        .filterNot { it.isExternalEltConnector }
        .filter { connector -> connector.permissions.let { it == null || it.owner == userId } }

    /**
     * Reads through the provider rather than the repository and refreshes status the same way as
     * the list paths. Any exception, including one from the share manager, returns null, so
     * callers cannot tell it apart from a missing connector.
     */
    suspend fun getConnectorDescriptor(userId: String?, connectorId: ConnectorId): ConnectorDescriptor? =
        try {
            connectorProvider.getConnectorMeta(connectorId)?.let { meta -> fillConnectorStatus(userId, meta) }
                ?.let { connector ->
                    ConnectorDescriptor(
                        id = connector.connectorId,
                        definition = connector,
                        owner = shareManager.getUserById(connector.owner),
                        sharedMembers = connector.sharedMembers
                    )
                }
        } catch (e: Exception) {
            logger.error { "Error in getting connector with id $connectorId: ${e.message}" }
            null
        }

    suspend fun getConnectorMeta(userId: String?, connectorId: ConnectorId): ConnectorMeta? =
        try {
            // Same lookup and refresh as getConnectorDescriptor, without resolving the owner.
            connectorProvider.getConnectorMeta(connectorId)?.let { meta -> fillConnectorStatus(userId, meta) }
        } catch (e: Exception) {
            logger.error { "Error in getting connector with id $connectorId: ${e.message}" }
            null
        }

    suspend fun createConnector(
        meta: ConnectorMeta
    ): ConnectorMeta? = try {
        // The repository assigns the id, and the copy carrying that id is what gets connected. The
        // result is the connectorMeta of the connect result, or null if connect returns null, even
        // though the repository row already exists.
        connectorsRepository.create(meta).let { connectorId ->
            meta.copy(connectorId = connectorId).let { connectorMeta ->
                connectorProvider.connect(connectorMeta)
            }
        }?.connectorMeta
    } catch (e: Exception) {
        logger.error { "Error in creating connector ${meta.name}: ${e.message}" }
        null
    }

    suspend fun updateConnector(
        meta: ConnectorMeta
    ): ConnectorMeta? = try {
        // The write comes before the invalidation, so the provider's next load sees the persisted
        // meta. If the write throws, the provider entry is left as it was.
        connectorsRepository.updateConnector(meta)
        connectorProvider.invalidate(meta)
        meta
    } catch (e: Exception) {
        logger.error { "Error in updating connector ${meta.name}: ${e.message}" }
        null
    }

    suspend fun deleteConnector(userId: String?, connectorId: ConnectorId): Boolean { return try {
        // Loads through getConnectorMeta, which may refresh and persist the ELT state just before
        // the row is deleted.
        val connectorMeta = getConnectorMeta(userId, connectorId)
        if (connectorMeta == null) {
            logger.warn { "No connector found with id: $connectorId"}
            return false
        } else {
            if (connectorMeta.isExternalEltConnector) {
                // External ELT deletion needs a user. Returning here leaves the repository row in
                // place and reports false.
                userId ?: run {
                    logger.error { "Can't delete external ELT connector without userId" }
                    return false
                }
                val eltConnectorId = connectorMeta.externalEltDelegate.externalEltConnectorId
                logger.info { "External ELT connector deletion id: $eltConnectorId" }
                // A failure to delete the remote ELT connector is logged at info and ignored, so
                // the local row is still removed when the remote side is already gone.
                try {
                    externalELTStore.deleteExternalEltConnector(userId, connectorMeta)
                } catch (e: Exception) {
                    logger.info { "Looks like connector $connectorId, $eltConnectorId has been already deleted, error anyway: ${e.message}" }
                }
            }
            // This check is independent of the one above, so a connector flagged both ways goes
            // through both cleanups.
            if (connectorMeta.isExternalEltDestination) {
                userId ?: run {
                    logger.error { "Can't delete external ELT destination without userId" }
                    return false
                }
                externalELTStore.unsetUserDestination(userId, connectorId)
            }
            // Runs only after the remote cleanup steps. A throw from unsetUserDestination skips
            // this and reaches the outer catch, which returns false.
            connectorsRepository.delete(connectorId)
        }
        true
    } catch (e: Exception) {
        logger.error { "Error in deleting connector $connectorId : ${e.message}" }
        false
    } }

    suspend fun testConnector(
        meta: ConnectorMeta
    ): TestConnectionMeta? = try {
        connectorProvider.testConnectorMeta(meta)
    } catch (e: Exception) {
        logger.error { "Error in testing connector ${meta.name}: ${e.message}" }
        null
    }

    /**
     * Measures the wall time of testConnectorMeta. Any Throwable it raises marks the result as
     * Error, and the reported text is the cause's message when present, otherwise the exception's
     * own message.
     */
    suspend fun pingConnector(
        meta: ConnectorMeta
    ): PingResult {
        var errorString: String? = null
        var status: PingStatus = PingStatus.Ok
        val pingInMs = measureTimeMillis {
            status = runCatching { connectorProvider.testConnectorMeta(meta) }
                .fold(
                    onSuccess = { PingStatus.Ok },
                    onFailure = { e ->
                        PingStatus.Error.also { errorString = e.cause?.message ?: e.message }
                    }
                )
        }

        // Converts the elapsed Long milliseconds to Int for PingResult.
        return PingResult(pingInMs.toInt(), status, errorString)
    }

    suspend fun setELTUserDestination(userId: String, connectorId: ConnectorId): Boolean = try {
        logger.info { "Setup new destination for external ELT connector: $connectorId" }
        externalELTStore.setUserDestination(userId, connectorId)
        true
    } catch (e: Exception) {
        logger.info { "Fail to setup new destination for external ELT connector: $connectorId: ${e.message}" }
        false
    }

    /**
     * The parameter order is connectorId then userId, the reverse of setELTUserDestination and of
     * the store call below.
     */
    suspend fun unsetELTUserDestination(connectorId: ConnectorId, userId: String): Boolean = try {
        logger.info { "Unset destination for external ELT connector: $connectorId" }
        externalELTStore.unsetUserDestination(userId, connectorId)
        true
    } catch (e: Exception) {
        logger.error { "Fail to unset destination for external ELT connector: $connectorId: ${e.message}" }
        false
    }

    /**
     * Returns the payload with a reply message, where a null reply means success. The payload can
     * be non-null with a non-null reply when the store finds no ELT destination for the user. In
     * that case the remote connector was set up but no app connector is attached.
     */
    suspend fun setupExternalELTConnector(
        userId: String,
        request: ExternalELTConnectorMetaRequest
    ): Pair<CreateExternalConnectorPayload?, String?> {
        var reply: String? = null
        var externalEltConnectorMeta: CreateExternalConnectorPayload? = null
        try {
            logger.info { "Setup new External ELT Connector: $request" }
            val createExternalConnectorPayload = externalELTConnectorManager
                .setupExternalConnectorByPreview(userId, request)
            // Assigned before the null and destination checks, so the caller receives whatever the
            // manager produced even when a later step fails.
            externalEltConnectorMeta = createExternalConnectorPayload
            if (createExternalConnectorPayload == null) {
                reply = "External ELT payload received null"
            } else {
                val appConnectorMeta = externalELTStore.createConnectorForElt(userId, createExternalConnectorPayload)
                if (appConnectorMeta == null) {
                    reply = "No ELT destination provided for specified user"
                } else {
                    // Mutates the payload in place, so the returned first element carries the app
                    // connector meta.
                    createExternalConnectorPayload.connectorMeta = appConnectorMeta
                }
            }
        } catch (e: Exception) {
            logger.error { "Fail to setup external connector: ${e.message}" }
            reply = "Fail to setup external connector: ${e.message}"
        }
        return externalEltConnectorMeta to reply
    }

    suspend fun activateELTConnector(userId: String, externalConnectorId: String): ConnectorMeta? = try {
        logger.info { "Activate External ELT Connector $externalConnectorId" }
        externalELTStore.activateEltConnector(userId, externalConnectorId)
    } catch (e: Exception) {
        logger.error { "Fail to activate external connector: ${e.message}" }
        null
    }

    suspend fun refreshELTConnectors(userId: String): Boolean = try {
        logger.info { "Refresh External ELT Connectors" }
        externalELTStore.refreshExternalConnectors(userId)
        true
    } catch (e: Exception) {
        logger.error { "Fail to activate external connector: ${e.message}" }
        false
    }

    /**
     * Pauses remotely even when no local row matches. The local paused flag is written only when
     * the row exists and the remote pause reports success. The result of updateConnector is
     * ignored, and exceptions from the lookup or the pause propagate to the caller.
     */
    suspend fun pauseConnector(userId: String, externalConnectorId: String) {
        val connector = connectorsRepository.getByExternalConnectorId(externalConnectorId)
        if (connector == null) {
            logger.error { "Can't find external connector in database $externalConnectorId, try to pause anyway" }
        }
        val success = externalELTConnectorManager.pauseConnector(userId, externalConnectorId)
        if (connector != null && success) {
            updateConnector(connector.externalEltDelegate.setPaused())
        }
    }

    suspend fun fetchConnectorSettings(userId: String, externalConnectorId: String) =
        externalELTConnectorManager.fetchConnectorSettings(userId, externalConnectorId)

    suspend fun modifyConnectorSettings(
        userId: String,
        externalConnectorId: String,
        settings: ELTConnectorSettings
    ) {
        // The store records the modification before the manager applies it. If the manager call
        // throws, the store has already marked the settings as modified and the exception
        // propagates.
        externalELTStore.setConnectorSettingsModified(externalConnectorId, settings)
        externalELTConnectorManager.modifyConnectorSettings(userId, externalConnectorId, settings)
    }

    suspend fun getUiPermissions(connectorId: ConnectorId): UiPermissions? =
        connectorsRepository.getUiPermissionsOrNull(connectorId)

    /**
     * Delegates to the repository, which returns the resulting UiPermissions or null.
     */
    suspend fun updatePermissions(connectorId: ConnectorId, permissionsDelta: PermissionsDelta): UiPermissions? =
        connectorsRepository.updatePermissions(connectorId, permissionsDelta)

    /**
     * WAREHOUSE and EXTERNAL_ELT split connectors by the isExternalEltConnector flag, so every
     * connector matches exactly one of them, and ANY matches all.
     */
    private fun connectorDelegateTypeFilter(type: ConnectorDelegateType, connectorMeta: ConnectorMeta): Boolean =
        when (type) {
            ConnectorDelegateType.WAREHOUSE -> !connectorMeta.isExternalEltConnector
            ConnectorDelegateType.EXTERNAL_ELT -> connectorMeta.isExternalEltConnector
            ConnectorDelegateType.ANY -> true
        }

    private companion object {
        /**
         * Shared by all instances, since it lives in the companion object.
         */
        private val logger = KotlinLogging.logger {}
    }
}
