/*
 * Evaluates JSON paths over kotlinx JSON trees and uses them to reshape documents. jsonValue hands
 * the document to evaluate as the only current value, and evaluate walks the path one step at a
 * time, each step mapping the list of current values to the next list. A step that matches nothing
 * yields an empty list, so the steps after it see nothing. Filter steps call condition on each
 * candidate, and truth and compare turn its JSON results into booleans and orderings.
 * constructsArray decides from the path's shape alone whether the result is wrapped as an array.
 */
package ai.garrovio.expressions.parser.domain.json

import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.expression.language.Geq
import ai.garrovio.types.graph.expression.language.Gt
import ai.garrovio.types.graph.expression.language.Leq
import ai.garrovio.types.graph.expression.language.Lt
import ai.garrovio.types.graph.expression.language.Neq
import ai.garrovio.types.graph.expression.language.Not
import ai.garrovio.types.graph.expression.language.Or
import ai.garrovio.types.serialization.jsonpath.Access
import ai.garrovio.types.serialization.jsonpath.AccessedField
import ai.garrovio.types.serialization.jsonpath.AllProperties
import ai.garrovio.types.serialization.jsonpath.ArrayElement
import ai.garrovio.types.serialization.jsonpath.ArrayFiltered
import ai.garrovio.types.serialization.jsonpath.ArraySlice
import ai.garrovio.types.serialization.jsonpath.ArraySubset
import ai.garrovio.types.serialization.jsonpath.ArrayWhole
import ai.garrovio.types.serialization.jsonpath.BooleanValue
import ai.garrovio.types.serialization.jsonpath.EmptyPath
import ai.garrovio.types.serialization.jsonpath.GlobalRoot
import ai.garrovio.types.serialization.jsonpath.IntValue
import ai.garrovio.types.serialization.jsonpath.JsonBinaryOperation
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.JsonPathParser
import ai.garrovio.types.serialization.jsonpath.JsonUnaryOperation
import ai.garrovio.types.serialization.jsonpath.LocalRoot
import ai.garrovio.types.serialization.jsonpath.MainRoot
import ai.garrovio.types.serialization.jsonpath.NullValue
import ai.garrovio.types.serialization.jsonpath.OneProperty
import ai.garrovio.types.serialization.jsonpath.Recursive
import ai.garrovio.types.serialization.jsonpath.StringValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Reads values out of JSON documents with JSON paths. */
class JsonPathExpressionUtils(val jsonParser: Json) {

    /**
     * The value at [path] in [json]: the value itself for a path giving one value, an array of the
     * values found for a path that can give several (`[*]`, filters ...), null when nothing is found.
     */
    fun jsonValue(json: JsonElement, path: MainRoot): JsonElement? {
        // Evaluation starts from the MainRoot's inner path, with the document as both the current
        // value and the root that absolute sub-paths in filters read.
        val found = evaluate(path.value, listOf(json), json)
        // Wrapping depends on the path's shape, not on the count found: a `[*]` path matching one
        // element still gives a one-element array, and a path of plain properties matching nothing
        // gives null.
        return if (constructsArray(path)) JsonArray(found) else found.firstOrNull()
    }

    /**
     * [payload] with the object at [dictionaryJsonPath] turned into an array: each entry becomes its
     * value (an object) with the key added as [dictKeyResultName], or `{key, value}` for other values.
     */
    fun convertObjectToArray(payload: String, dictionaryJsonPath: String?, dictKeyResultName: String): JsonArray {
        // Malformed payload text makes the parser throw here, before any path is read.
        val json = jsonParser.parseToJsonElement(payload)
        // A null or blank path makes the whole document the dictionary.
        val dictionary = if (dictionaryJsonPath.isNullOrBlank()) json
        else jsonValue(json, JsonPathParser.parse(dictionaryJsonPath))
        // Anything but an object gives an empty array rather than an error: nothing found, a
        // primitive, or the array that a multi-value path is wrapped in.
        val entries = (dictionary as? JsonObject) ?: return JsonArray(emptyList())
        return JsonArray(entries.map { (key, value) ->
            val keyEntry = dictKeyResultName to JsonPrimitive(key)
            // The value's own fields come after the key entry and overwrite it, so {"a": {"id":
            // 1}} with dictKeyResultName "id" becomes {"id": 1}, losing "a".
            if (value is JsonObject) JsonObject(mapOf(keyEntry) + value)
            else JsonObject(mapOf(keyEntry, "value" to value))
        })
    }

    companion object {
        /**
         * Shared instance whose parser is lenient and ignores unknown keys.
         */
        val default = JsonPathExpressionUtils(Json { ignoreUnknownKeys = true; isLenient = true })

        /** True when [path] can give several values, read as an array. */
        fun constructsArray(path: JsonPath?): Boolean = when (path) {
            // These steps pick at most one value from each current value.
            null, EmptyPath, is OneProperty, is ArrayElement, is AccessedField -> false
            is MainRoot -> constructsArray(path.value)
            is Access -> constructsArray(path.operation) || constructsArray(path.nextSubscript)
            // These steps may pick any number of values, so one of them anywhere in the chain
            // makes the whole path an array, even when single-value steps follow it.
            AllProperties, ArrayWhole, is ArraySlice, is ArraySubset, is ArrayFiltered, is Recursive -> true
            else -> false
        }

        /**
         * Values of the wrong kind for a step, such as a property read on an array, are dropped
         * without an error.
         */
        private fun evaluate(path: JsonPath?, values: List<JsonElement>, root: JsonElement): List<JsonElement> = when (path) {
            // End of the chain: the current values are the result.
            null, EmptyPath -> values
            is Access -> evaluate(path.nextSubscript, evaluate(path.operation, values, root), root)
            is OneProperty -> values.mapNotNull { (it as? JsonObject)?.get(path.name) }
            // Objects give their member values and arrays their elements, so `*` works on both.
            AllProperties -> values.flatMap { value ->
                when (value) {
                    is JsonObject -> value.values.toList()
                    is JsonArray -> value.toList()
                    else -> emptyList()
                }
            }
            is ArrayElement -> values.mapNotNull { value ->
                (value as? JsonArray)?.let { array -> array.getOrNull(if (path.value < 0) array.size + path.value else path.value) }
            }
            // Unlike AllProperties, `[*]` expands only arrays; objects give nothing.
            ArrayWhole -> values.flatMap { (it as? JsonArray)?.toList().orEmpty() }
            is ArraySubset -> values.flatMap { value ->
                (value as? JsonArray)?.let { array -> path.value.mapNotNull { array.getOrNull(if (it < 0) array.size + it else it) } }.orEmpty()
            }
            is ArraySlice -> values.flatMap { value -> (value as? JsonArray)?.let { slice(it, path) }.orEmpty() }
            is ArrayFiltered -> values.flatMap { value ->
                val candidates = if (value is JsonArray) value.toList() else listOf(value)
                // The elements of an array are tested, but a non-array value is tested itself, so
                // a filter on an object keeps or drops that object.
                candidates.filter { truth(condition(path.value, it, root)) }
            }
            is Recursive -> values.flatMap { value -> descendants(value).flatMap { evaluate(path.value, listOf(it), root) } }
            is MainRoot -> evaluate(path.value, listOf(root), root)
            is GlobalRoot -> evaluate(path.subscript, listOf(root), root)
            is LocalRoot -> evaluate(path.subscript, values, root)
            else -> throw IllegalArgumentException("'$path' is not a step of a path")
        }

        /**
         * Bounds are clamped into the array rather than failing.
         */
        private fun slice(array: JsonArray, slice: ArraySlice): List<JsonElement> {
            // A negative bound counts from the end: on size 5, -2 gives 3 and -9 gives 0, while 10
            // gives 5.
            fun bound(value: Int?, default: Int) = when {
                value == null -> default
                value < 0 -> maxOf(array.size + value, 0)
                else -> minOf(value, array.size)
            }
            // A missing step means 1. A zero or negative step throws, which fails the whole
            // evaluation.
            val step = slice.step ?: 1
            require(step > 0) { "The step of a slice must be positive" }
            // Example: size 5, left 1, no right, step 2 gives `1 until 5 step 2`, indices 1 and 3.
            // When left is not below right, the result is empty.
            return (bound(slice.left, 0) until bound(slice.right, array.size) step step).map { array[it] }
        }

        /**
         * The value itself comes first, then its descendants depth-first, so `..` also applies its
         * inner path to the starting value.
         */
        private fun descendants(value: JsonElement): List<JsonElement> = listOf(value) + when (value) {
            is JsonObject -> value.values.flatMap(::descendants)
            is JsonArray -> value.flatMap(::descendants)
            else -> emptyList()
        }

        /** The value of a filter's [expression] for the element [current]: a JSON value, or null when absent. */
        private fun condition(expression: JsonPath, current: JsonElement, root: JsonElement): JsonElement? = when (expression) {
            is BooleanValue -> JsonPrimitive(expression.value)
            is IntValue -> JsonPrimitive(expression.value)
            is StringValue -> JsonPrimitive(expression.value)
            // JsonNull is a present null value, unlike a Kotlin null, which means absent. truth
            // treats both as false, but compare gives 0 only when both sides are JsonNull.
            NullValue -> JsonNull
            is LocalRoot -> evaluate(expression.subscript, listOf(current), root).firstOrNull()
            is GlobalRoot -> evaluate(expression.subscript, listOf(root), root).firstOrNull()
            is JsonUnaryOperation -> when (expression.kind) {
                // Absent, null and false all negate to true.
                Not -> JsonPrimitive(!truth(condition(expression.operand, current, root)))
            }
            is JsonBinaryOperation -> {
                // Both sides are evaluated before the operator is chosen, so And and Or do not
                // short-circuit, and a throwing operand throws even when the other side decides.
                val left = condition(expression.left, current, root)
                val right = condition(expression.right, current, root)
                JsonPrimitive(
                    when (expression.kind) {
                        And -> truth(left) && truth(right)
                        Or -> truth(left) || truth(right)
                        // An absent side makes both Eq and Neq false, so `@.x != 1` drops elements
                        // without x. Sides of different kinds make compare give null: "1" against
                        // 1 gives Eq false and Neq true.
                        Eq -> left != null && right != null && compare(left, right) == 0
                        Neq -> left != null && right != null && compare(left, right) != 0
                        // An ordering holds only when compare gives a number, so "2" < 3 and "2"
                        // >= 3 are both false.
                        Lt -> (left != null && right != null) && compare(left, right)?.let { it < 0 } == true
                        Leq -> (left != null && right != null) && compare(left, right)?.let { it <= 0 } == true
                        Gt -> (left != null && right != null) && compare(left, right)?.let { it > 0 } == true
                        Geq -> (left != null && right != null) && compare(left, right)?.let { it >= 0 } == true
                        else -> throw IllegalArgumentException("Operator ${expression.kind.symbol} is not supported in JSON path filters")
                    }
                )
            }
            else -> throw IllegalArgumentException("'$expression' is not a filter expression")
        }

        /** Existence: any value but null and false. */
        private fun truth(value: JsonElement?): Boolean =
            value != null && value != JsonNull && (value as? JsonPrimitive)?.booleanOrNull != false

        /** The order of two JSON values of the same kind, null when they do not compare. */
        private fun compare(left: JsonElement, right: JsonElement): Int? {
            // Between primitives, JSON null equals only JSON null and has no order.
            if (left is JsonPrimitive && right is JsonPrimitive) {
                if (left == JsonNull || right == JsonNull) return if (left == right) 0 else null
                val l = left.doubleOrNull
                val r = right.doubleOrNull
                // Non-string numbers compare as doubles, so 1 equals 1.0. The isString checks keep
                // a text such as "5" from comparing as a number.
                if (!left.isString && !right.isString && l != null && r != null) return l.compareTo(r)
                // Texts compare by characters, not by number: "10" comes before "9".
                if (left.isString && right.isString) return left.content.compareTo(right.content)
                // Booleans order false before true.
                if (left.booleanOrNull != null && right.booleanOrNull != null) return left.booleanOrNull!!.compareTo(right.booleanOrNull!!)
                return null
            }
            // Objects, arrays, and a primitive against a structure are only ever equal or
            // unordered, never less or greater.
            return if (left == right) 0 else null
        }
    }
}
