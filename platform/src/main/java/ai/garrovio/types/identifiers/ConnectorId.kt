package ai.garrovio.types.identifiers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** The id of a database connector. Stored connectors have numeric ids; built-in ones have names. */
@Serializable
@JvmInline
value class ConnectorId(val id: String) {
    /** Whether the connector is not stored yet. */
    fun isNew(): Boolean = this == new

    companion object {
        fun build(id: Int): ConnectorId = ConnectorId(id.toString())

        /** Stands for a connector not stored yet. */
        val new = ConnectorId("new")
        val empty = ConnectorId("")
        /** The application's own database. */
        val internalEmbeddedDb = ConnectorId("embedded")
        /** Files uploaded to this server. */
        val localFileConnectorId = ConnectorId("localFile")
        /** Files of the remote drive. */
        val tabulaDriveConnectorId = ConnectorId("tabulaDrive")
    }
}

/** Writes a [ConnectorId] as a string; reads it from a string or from a number, as older records hold it. */
object ConnectorIdSerializer : KSerializer<ConnectorId> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ai.garrovio.types.identifiers.ConnectorId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ConnectorId) = encoder.encodeString(value.id)

    override fun deserialize(decoder: Decoder): ConnectorId =
        ConnectorId((decoder as? JsonDecoder)?.decodeJsonElement()?.jsonPrimitive?.content ?: decoder.decodeString())
}
