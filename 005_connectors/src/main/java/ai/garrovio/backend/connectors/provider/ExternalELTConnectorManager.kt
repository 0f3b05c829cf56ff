/*
 * Logs each user-scoped external ELT connector operation and passes it on to ExternalELTManager.
 * Only preview setup does more: it first resolves the service's connector meta preview, then hands
 * it over with the request schema. No state is shared beyond the logger.
 */
package ai.garrovio.backend.connectors.provider

import ai.garrovio.cloud.services.elt.ExternalELTManager
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ExternalELTConnectorMetaRequest
import io.github.oshai.kotlinlogging.KotlinLogging

class ExternalELTConnectorManager(
    private val externalELTManager: ExternalELTManager,
    private val connectorMetaPreviewManager: ConnectorMetaPreviewManager,
) {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    suspend fun setupExternalConnectorByPreview(
        userId: String,
        request: ExternalELTConnectorMetaRequest,
    ): CreateExternalConnectorPayload {

        logger.info { "Setup external connector by preview ${request.serviceName} for user $userId" }

        // The preview is chosen by service name alone, while request.schema goes to setup
        // unchanged.
        val connectorMetaPreview = connectorMetaPreviewManager.connectorMetaPreview(request.serviceName)
        return externalELTManager.setupConnectorByPreview(userId, connectorMetaPreview, request.schema)
    }

    suspend fun pauseConnector(userId: String, externalConnectorId: String): Boolean {
        logger.info { "Pause connector $externalConnectorId for user $userId" }
        return externalELTManager.pauseConnector(userId, externalConnectorId)
    }

    suspend fun fetchConnectorSettings(userId: String, fivetranConnectorId: String): ELTConnectorSettings {
        logger.info { "Fetch connector settings $fivetranConnectorId for user $userId" }
        return externalELTManager.fetchConnectorSettings(userId, fivetranConnectorId)
    }

    suspend fun fetchExternalConnector(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta {
        // KotlinLogging evaluates this message lambda only when info logging is enabled, so the
        // delegate id is read only then.
        logger.info { "Fetch connector (${connectorMeta.connectorId}, ${connectorMeta.externalEltDelegate.externalEltConnectorId}) for user $userId" }
        // Callers get the meta returned by refreshConnectorMeta, not the argument they passed in.
        return externalELTManager.refreshConnectorMeta(userId, connectorMeta)
    }

    suspend fun modifyConnectorSettings(userId: String, fivetranConnectorId: String, settings: ELTConnectorSettings) {
        logger.info { "Modify connector settings $fivetranConnectorId for user $userId" }
        // Nothing is returned, so callers learn of a failure only if modifyConnector throws.
        externalELTManager.modifyConnector(userId, fivetranConnectorId, settings)
    }
}
