package ai.garrovio.types.connectors.preview

import ai.garrovio.types.connectors.ConnectorType
import kotlinx.serialization.Serializable

/** Where the kinds of connectors a user may add come from. */
@Serializable
enum class MetaPreviewSourceType { SQL_DATABASE, FIVETRAN, UNKNOWN }

/**
 * A kind of connector the user may add: a database the application reaches ([type]),
 * or a service of the external ELT source, by its service [id].
 */
@Serializable
data class ConnectorMetaPreview(
    val id: String,
    val label: String,
    val type: ConnectorType? = null,
    val sourceType: MetaPreviewSourceType,
    val icon: String? = null,
)

/** Asks to set up a connector of the ELT service [serviceName] that writes into [schema]. */
@Serializable
data class ExternalELTConnectorMetaRequest(
    val serviceName: String,
    val schema: String,
)
