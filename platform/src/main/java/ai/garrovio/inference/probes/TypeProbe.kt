package ai.garrovio.inference.probes

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Tells whether a value written as text can be of [type]. */
sealed interface TypeProbe {
    val type: FieldType

    fun accepts(value: String): Boolean
}

/** A probe of a primitive type; [String][PrimitiveType.String] takes any text. */
class PrimitiveProbe private constructor(override val type: PrimitiveType, private val test: (String) -> Boolean) : TypeProbe {
    override fun accepts(value: String): Boolean = test(value.trim())

    override fun toString(): String = "PrimitiveProbe($type)"

    companion object {
        private val booleans = setOf("true", "false", "t", "f")

        val boolean = PrimitiveProbe(PrimitiveType.Boolean) { it.lowercase() in booleans }
        val integer = PrimitiveProbe(PrimitiveType.Integer) { it.toLongOrNull() != null }
        val float = PrimitiveProbe(PrimitiveType.Float) { it.toDoubleOrNull() != null }
        val date = PrimitiveProbe(PrimitiveType.Date) { parses(it, LocalDate::parse) }
        val time = PrimitiveProbe(PrimitiveType.Time) { parses(it, LocalTime::parse) || parses(it, OffsetTime::parse) }

        /** ISO date-times, with `T` or a space between date and time, with or without an offset. */
        val dateTime = PrimitiveProbe(PrimitiveType.DateTime) {
            val iso = it.replaceFirst(' ', 'T')
            parses(iso, LocalDateTime::parse) || parses(iso, OffsetDateTime::parse)
        }
        val string = PrimitiveProbe(PrimitiveType.String) { true }

        /** Every primitive probe, the narrowest first. */
        val all: List<PrimitiveProbe> = listOf(boolean, integer, float, date, dateTime, time, string)

        fun of(type: PrimitiveType): PrimitiveProbe = all.first { it.type == type }

        private fun parses(value: String, parse: (String) -> Any): Boolean = runCatching { parse(value) }.isSuccess
    }
}

/** A JSON array. */
data object ArrayProbe : TypeProbe {
    override val type: FieldType get() = ArrayType.nullArray

    override fun accepts(value: String): Boolean = json(value) is JsonArray
}

/** A JSON object. */
data object ObjectProbe : TypeProbe {
    override val type: FieldType get() = ObjectType.empty

    override fun accepts(value: String): Boolean = json(value) is JsonObject
}

private fun json(value: String): JsonElement? = runCatching { Json.parseToJsonElement(value) }.getOrNull()

/** The probe of the values of [type]: JSON arrays and objects, primitives (semantic types by their primitive), else text. */
fun typeAsProbe(type: FieldType): TypeProbe = when (type) {
    is PrimitiveType -> PrimitiveProbe.of(type)
    is SemanticType -> PrimitiveProbe.of(type.underlyingPrimitive)
    is ArrayType -> ArrayProbe
    is ObjectType -> ObjectProbe
}
