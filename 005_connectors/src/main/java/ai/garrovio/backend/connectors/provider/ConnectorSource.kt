package ai.garrovio.backend.connectors.provider

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId

/**
 * Abstraction of a connector origin.
 * Each implementation supplies the list of [ConnectorMeta] via [loadAll].
 */
interface ConnectorSource {
    suspend fun loadAll(): List<ConnectorMeta>
    suspend fun getByConnectorId(connectorId: ConnectorId): ConnectorMeta?
    suspend fun getByExternalConnectorId(externalConnectorId: String): ConnectorMeta?
}
