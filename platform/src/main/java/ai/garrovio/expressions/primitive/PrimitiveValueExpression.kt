package ai.garrovio.expressions.primitive

import ai.garrovio.types.graph.expression.FieldType
import kotlinx.serialization.json.JsonElement
import java.math.BigDecimal

/** A value written as text by a user (an entry of a dictionary), before it is read as a type. */
data class PrimitiveValueExpression(val value: String)

/** The value as text for a column of [type], as dictionaries store it: empty for null, plain numbers. */
fun Any?.asStringWithFieldType(type: FieldType): String = when (this) {
    null -> ""
    is String -> this
    is Double -> if (isFinite()) BigDecimal.valueOf(this).stripTrailingZeros().toPlainString() else toString()
    is Float -> toDouble().asStringWithFieldType(type)
    is BigDecimal -> stripTrailingZeros().toPlainString()
    is JsonElement -> toString()
    else -> toString()
}
