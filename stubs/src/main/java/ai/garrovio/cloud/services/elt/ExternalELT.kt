// Stands in for the external ELT (Fivetran) service client: what the application asks of it.
package ai.garrovio.cloud.services.elt

import ai.garrovio.cloud.services.elt.preview.ConnectorMetaPreviewSourceProvider
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview

/** The kinds of connectors (services) the external ELT service offers. */
interface ExternalELTConnectorSource : ConnectorMetaPreviewSourceProvider

/**
 * A user's connectors on the external ELT service, and the destination database they write into.
 * [ConnectorMeta]s of connectors are made on the destination's connection.
 */
interface ExternalELTManager {
    suspend fun setupConnectorByPreview(userId: String, preview: ConnectorMetaPreview, schema: String): CreateExternalConnectorPayload

    suspend fun getUserConnectors(userId: String, destination: ConnectorMeta?): List<ConnectorMeta>

    /** The connector as the service knows it now (paused or not). */
    suspend fun refreshConnectorMeta(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta

    suspend fun fetchConnectorSettings(userId: String, externalConnectorId: String): ELTConnectorSettings

    suspend fun modifyConnector(userId: String, externalConnectorId: String, settings: ELTConnectorSettings)

    /** Whether the connector was paused. */
    suspend fun pauseConnector(userId: String, externalConnectorId: String): Boolean

    suspend fun startSync(userId: String, externalConnectorId: String)

    suspend fun deleteConnector(userId: String, externalConnectorId: String)

    suspend fun getUserDestination(userId: String): ConnectorMeta?

    suspend fun setUserDestination(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta

    suspend fun unsetUserDestination(userId: String)
}
