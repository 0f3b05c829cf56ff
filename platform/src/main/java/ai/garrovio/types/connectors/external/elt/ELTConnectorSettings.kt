package ai.garrovio.types.connectors.external.elt

import kotlinx.serialization.Serializable

/** The settings of a connector on the external ELT service: whether it syncs, and which schemas it writes. */
@Serializable
data class ELTConnectorSettings(
    val paused: Boolean,
    val eltConnectorSchemasConfig: ELTConnectorSchemasConfig = ELTConnectorSchemasConfig(),
)

/** The source schemas of an ELT connector, by their name in the source. */
@Serializable
data class ELTConnectorSchemasConfig(
    val schemas: Map<String, ELTConnectorSchema> = emptyMap(),
)

/** A source schema: whether it is synced, and the name of the schema it is written to. */
@Serializable
data class ELTConnectorSchema(
    val enabled: Boolean = true,
    val nameInDatabase: String = "",
)
