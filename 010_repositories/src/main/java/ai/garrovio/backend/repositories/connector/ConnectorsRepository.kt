/*
 * Declares suspending storage operations for connector metadata keyed by connector ids, combining
 * the generic id repository with connector source behaviour.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.connectors.provider.ConnectorSource
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId

interface ConnectorsRepository : IdRepository<ConnectorId, ConnectorMeta>, ConnectorSource {

    suspend fun getCount(): Int

    suspend fun getAllConnectorsId(): Set<ConnectorId>

    suspend fun create(connectorMeta: ConnectorMeta): ConnectorId

    /**
     * Callers that omit clearBeforeCreate get true.
     */
    suspend fun bulkCreate(
        connectorsMeta: List<ConnectorMeta>,
        clearBeforeCreate: Boolean = true
    ): List<ConnectorId>

    suspend fun createItems(items: List<ConnectorMeta>): Map<ConnectorId, ConnectorId>

    suspend fun getList(ids: List<ConnectorId>): List<ConnectorMeta>

    suspend fun updateConnector(connectorMeta: ConnectorMeta)

    /**
     * The default body does nothing, so implementations need override it only when they have
     * something to invalidate.
     */
    fun invalidate() {}
}
