/*
 * Exposes the connector repository operations through one object built from a sync-server
 * sentinel, a file-system repository and a client repository, all handed to the generic base
 * provider. Each override passes its arguments unchanged, as a block making the same call, to the
 * inherited suspendServiceCall, so which repository serves a call is decided there. This class
 * keeps no state of its own.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId

/**
 * The type arguments fix the base provider to connector ids and metadata, with
 * ConnectorsRepository as the interface the forwarded blocks call.
 */
class ConnectorsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: ConnectorsRepositoryFS,
    remoteRepository: ConnectorsRepositoryClient
) : AppIdRepositoryRemoteAwareProvider<ConnectorId, ConnectorMeta, ConnectorsRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository
), ConnectorsRepository {
    override suspend fun getByConnectorId(connectorId: ConnectorId): ConnectorMeta? {
        return suspendServiceCall { getByConnectorId(connectorId) }
    }

    override suspend fun getByExternalConnectorId(externalConnectorId: String): ConnectorMeta? {
        return suspendServiceCall { getByExternalConnectorId(externalConnectorId) }
    }

    override suspend fun loadAll(): List<ConnectorMeta> {
        return suspendServiceCall { loadAll() }
    }

    override suspend fun updateConnector(connectorMeta: ConnectorMeta) {
        suspendServiceCall { updateConnector(connectorMeta) }
    }

    override suspend fun getList(ids: List<ConnectorId>): List<ConnectorMeta> {
        return suspendServiceCall { getList(ids) }
    }

    override suspend fun create(connectorMeta: ConnectorMeta): ConnectorId {
        return suspendServiceCall { create(connectorMeta) }
    }

    /**
     * clearBeforeCreate is passed through as is; its effect belongs to whichever repository runs
     * the block.
     */
    override suspend fun bulkCreate(
        connectorsMeta: List<ConnectorMeta>,
        clearBeforeCreate: Boolean,
    ): List<ConnectorId> {
        return suspendServiceCall { bulkCreate(connectorsMeta, clearBeforeCreate) }
    }

    /**
     * The map is returned exactly as the serving repository produced it; this layer neither builds
     * nor checks it.
     */
    override suspend fun createItems(items: List<ConnectorMeta>): Map<ConnectorId, ConnectorId> {
        return suspendServiceCall { createItems(items) }
    }

    override suspend fun getAllConnectorsId(): Set<ConnectorId> {
        return suspendServiceCall { getAllConnectorsId() }
    }

    override suspend fun getCount(): Int {
        return suspendServiceCall { getCount() }
    }
}
