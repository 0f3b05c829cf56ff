package ai.garrovio.types.connectors

import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

/** The kind of storage a connector reaches. */
@Serializable
enum class ConnectorType(val label: String) {
    Postgres("PostgreSQL"),
    Snowflake("Snowflake"),
    LocalFile("Local file");

    companion object {
        /** Reads a type from configuration text: its name or label in any case, `postgresql` included. */
        fun fromString(value: String): ConnectorType = value.trim().lowercase().let { text ->
            entries.firstOrNull { it.name.lowercase() == text || it.label.lowercase() == text }
                ?: error("Unknown connector type: $value")
        }

        /** Whether the connector is the application's own database. */
        fun isEmbedded(connectorId: ConnectorId): Boolean = connectorId == ConnectorId.internalEmbeddedDb
    }
}

/** Which connectors a listing asks for. */
enum class ConnectorDelegateType { ANY, WAREHOUSE, EXTERNAL_ELT }

/** Where a connector's data comes from: a database reached directly, or one an external ELT service fills. */
@Serializable
enum class ConnectorSourceType { Database, ExternalElt }
