package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** A connector just set up on the external ELT service, and the connector made for it in the application. */
@Serializable
data class CreateExternalConnectorPayload(
    val externalConnectorId: String,
    val schemaName: String,
    val service: String,
    val externalAuthorizationUrl: String? = null,
    val icon: String? = null,
    var connectorMeta: ConnectorMeta? = null,
)
