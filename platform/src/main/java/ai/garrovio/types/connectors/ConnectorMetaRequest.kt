package ai.garrovio.types.connectors

import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

/** Asks for the metadata of a connector's database, narrowed to a database, schema or unit (table or view). */
@Serializable
data class ConnectorMetaRequest(
    val connectorId: ConnectorId,
    val dbName: String? = null,
    val schema: String? = null,
    val unitName: String? = null,
    val unitType: String? = null,
)

/** Asks for the column metadata of several units, sampled as [sampleSettings] says. */
@Serializable
data class ColumnDBMetaRequest(
    val connectorMetaRequests: List<ConnectorMetaRequest>,
    val sampleSettings: SampleSettings,
)
