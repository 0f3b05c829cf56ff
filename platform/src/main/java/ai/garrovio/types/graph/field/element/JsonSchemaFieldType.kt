package ai.garrovio.types.graph.field.element

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The column type of values following this JSON Schema: `string` (with the formats `date`, `time`,
 * `date-time`), `integer`, `number`, `boolean`, `array` of `items`, `object` with `properties`.
 * A type list (`["string", "null"]`) counts as its first type but null; anything else is text.
 */
fun JsonElement.convertJsonSchemaToFieldType(): FieldType {
    val schema = this as? JsonObject ?: return PrimitiveType.default
    val type = when (val declared = schema["type"]) {
        is JsonPrimitive -> declared.contentOrNull
        is JsonArray -> declared.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.firstOrNull { it != "null" }
        else -> if (schema["properties"] != null) "object" else null
    }
    return when (type) {
        "string" -> when ((schema["format"] as? JsonPrimitive)?.contentOrNull) {
            "date" -> PrimitiveType.Date
            "time" -> PrimitiveType.Time
            "date-time" -> PrimitiveType.DateTime
            else -> PrimitiveType.String
        }
        "integer" -> PrimitiveType.Integer
        "number" -> PrimitiveType.Float
        "boolean" -> PrimitiveType.Boolean
        "array" -> ArrayType(schema["items"]?.convertJsonSchemaToFieldType())
        "object" -> ObjectType(
            (schema["properties"] as? JsonObject)?.map { (name, property) ->
                CompiledField(name, property.convertJsonSchemaToFieldType())
            }.orEmpty()
        )
        else -> PrimitiveType.default
    }
}
