package ai.garrovio.types.connectors

import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

/** Where a flow node reads or writes: a connector, and the kind of storage behind it. */
@Serializable
data class Connection(
    val connectorId: ConnectorId,
    val type: ConnectorType,
) {
    val isDatabase: Boolean get() = type != ConnectorType.LocalFile

    companion object {
        /** Files uploaded to this server. */
        val localFileConnection = Connection(ConnectorId.localFileConnectorId, ConnectorType.LocalFile)
    }
}
