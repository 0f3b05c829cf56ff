package ai.garrovio.expressions.graph.values

import ai.garrovio.types.graph.expression.PrimitiveType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** A value known before any data is read: a flow parameter, a dictionary entry. */
@Serializable
sealed interface Value

/**
 * A value of a primitive [type]: [value] is a Long, Double, String, Boolean, LocalDate, LocalTime or
 * LocalDateTime (or null).
 */
@Serializable(with = PrimitiveValueSerializer::class)
data class PrimitiveValue(val type: PrimitiveType, val value: Any?) : Value {

    /** The value as text in the form the conversion functions read with their default templates. */
    fun getPreparedRawString(): String = when (value) {
        null -> ""
        is LocalDate -> value.format(DateTimeFormatter.ISO_LOCAL_DATE)
        is LocalTime -> value.format(timeFormatter)
        is LocalDateTime -> value.format(dateTimeFormatter)
        is Double -> value.toBigDecimal().stripTrailingZeros().toPlainString()
        else -> value.toString()
    }

    companion object {
        private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        private val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** The value of [type] written [text] in the prepared form, or a value null when it is not one. */
        fun fromPreparedRawString(type: PrimitiveType, text: String?): PrimitiveValue {
            val value: Any? = text?.let {
                runCatching {
                    when (type) {
                        PrimitiveType.Boolean -> it.toBooleanStrictOrNull()
                        PrimitiveType.Integer -> it.toLong()
                        PrimitiveType.Float -> it.toDouble()
                        PrimitiveType.String -> it
                        PrimitiveType.Date -> LocalDate.parse(it)
                        PrimitiveType.Time -> LocalTime.parse(it, timeFormatter)
                        PrimitiveType.DateTime -> LocalDateTime.parse(it, dateTimeFormatter)
                    }
                }.getOrNull()
            }
            return PrimitiveValue(type, value)
        }
    }
}

@Serializable
private class PrimitiveValueSurrogate(val type: PrimitiveType, val value: String? = null)

/** Writes a [PrimitiveValue] as its type and its prepared text. */
internal object PrimitiveValueSerializer : KSerializer<PrimitiveValue> {
    override val descriptor: SerialDescriptor = PrimitiveValueSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: PrimitiveValue) {
        encoder.encodeSerializableValue(
            PrimitiveValueSurrogate.serializer(),
            PrimitiveValueSurrogate(value.type, value.value?.let { value.getPreparedRawString() })
        )
    }

    override fun deserialize(decoder: Decoder): PrimitiveValue {
        val surrogate = decoder.decodeSerializableValue(PrimitiveValueSurrogate.serializer())
        return PrimitiveValue.fromPreparedRawString(surrogate.type, surrogate.value)
    }
}
