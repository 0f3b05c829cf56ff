package ai.garrovio.tools.serializer

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Date-times as stored and sent: fixed width, so that their text sorts as they do. */
private val localDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

/** This date-time as text, in the form [parseLocalDateTime] reads. */
fun LocalDateTime.format(): String = format(localDateTimeFormatter)

/** Reads a date-time written by [format] (any ISO local date-time is accepted). */
fun String.parseLocalDateTime(): LocalDateTime = LocalDateTime.parse(this, DateTimeFormatter.ISO_LOCAL_DATE_TIME)

/** Writes a [LocalDateTime] as the text of [format]. */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ai.garrovio.tools.serializer.LocalDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDateTime) = encoder.encodeString(value.format())

    override fun deserialize(decoder: Decoder): LocalDateTime = decoder.decodeString().parseLocalDateTime()
}
