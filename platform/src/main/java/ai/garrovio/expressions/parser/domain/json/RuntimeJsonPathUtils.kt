package ai.garrovio.expressions.parser.domain.json

import ai.garrovio.expressions.declared.DeclaredPrimitiveValueExpression
import ai.garrovio.expressions.primitive.PrimitiveValueExpression
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.MainRoot
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Turns JSON answers of external calls into rows of values to insert. */
class RuntimeJsonPathUtils(private val jsonPathUtils: JsonPathExpressionUtils) {

    /**
     * One row per element of [jsonArray]: the element itself (when [saveRawResponse] or when no path
     * is given), then the value of each of [insertedJsonPaths] read as its type, then [status].
     */
    fun toTable(
        jsonArray: JsonArray,
        insertedJsonPaths: List<Pair<JsonPath, FieldType>> = emptyList(),
        saveRawResponse: Boolean,
        status: List<Any?> = emptyList(),
    ): List<List<Any?>> = jsonArray.map { element ->
        buildList {
            if (saveRawResponse || insertedJsonPaths.isEmpty()) add(toInsertedValue(element))
            insertedJsonPaths.forEach { (path, type) ->
                val root = path as? MainRoot ?: MainRoot(path)
                add(jsonPathUtils.jsonValue(element, root)?.let { toInsertedValue(it, type) })
            }
            addAll(status)
        }
    }

    /** A JSON value as inserted: null, a number, a boolean, a text, or JSON text for arrays and objects. */
    fun toInsertedValue(element: JsonElement): Any? = when {
        element == JsonNull -> null
        element is JsonPrimitive && element.isString -> element.content
        element is JsonPrimitive -> element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        else -> element.toString()
    }

    /** A JSON value as inserted into a column of [type]; null when it is not a value of that type. */
    fun toInsertedValue(element: JsonElement, type: FieldType): Any? {
        val primitive = when (type) {
            is PrimitiveType -> type
            is SemanticType -> type.underlyingPrimitive
            else -> return if (element == JsonNull) null else element.toString()
        }
        if (element == JsonNull) return null
        val text = if (element is JsonPrimitive) element.content else element.toString()
        return DeclaredPrimitiveValueExpression.parsePrimitiveValueOrNull(PrimitiveValueExpression(text), primitive).value
    }
}
