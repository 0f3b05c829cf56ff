package ai.garrovio.types.serialization.jsonpath

import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.expression.language.BinaryOperationKind
import ai.garrovio.types.graph.expression.language.UnaryOperationKind

/**
 * A JSON path (`$.items[*].price`, `$.items[?(@.price > 10)].name`) as a tree: a [MainRoot] whose
 * value is a chain of [Access] steps; filters hold [JsonBinaryOperation]s over [LocalRoot] (`@`),
 * [GlobalRoot] (`$`) and constants.
 */
sealed interface JsonPath

/** The whole path: `$` followed by [value] (null for `$` alone). */
data class MainRoot(val value: JsonPath?) : JsonPath {
    /** The steps into the value, or null when the path is the value itself. */
    val unbox: JsonPath? get() = value?.takeIf { it != EmptyPath }

    companion object {
        /** `$`: the whole value. */
        val empty = MainRoot(null)
    }
}

/** A path with no step. */
data object EmptyPath : JsonPath

/** One step, [operation], followed by the rest of the path. */
data class Access(val operation: JsonPath, val nextSubscript: JsonPath?) : JsonPath

/** `.name` or `['name']` ([isString]: written quoted). */
data class OneProperty(val name: String, val isString: Boolean = false) : JsonPath

/** `.*`: the values of every property. */
data object AllProperties : JsonPath

/** `[2]`, from 0; negative from the end. */
data class ArrayElement(val value: Int) : JsonPath

/** `[*]`: every element. */
data object ArrayWhole : JsonPath

/** `[start:end:step]`, each part optional. */
data class ArraySlice(val left: Int?, val right: Int?, val step: Int?) : JsonPath

/** `[0,2,5]` */
data class ArraySubset(val value: List<Int>) : JsonPath

/** `[?(condition)]`: the elements for which the condition holds. */
data class ArrayFiltered(val value: JsonPath) : JsonPath

/** `..step`: the step applied at every depth. */
data class Recursive(val value: JsonPath) : JsonPath

/** `$` inside a filter, followed by [subscript]. */
data class GlobalRoot(val subscript: JsonPath?) : JsonPath

/** `@`: the element a filter tests, followed by [subscript]. */
data class LocalRoot(val subscript: JsonPath?) : JsonPath

data class JsonBinaryOperation(val kind: BinaryOperationKind, val left: JsonPath, val right: JsonPath) : JsonPath

data class JsonUnaryOperation(val kind: UnaryOperationKind, val operand: JsonPath) : JsonPath

data class BooleanValue(val value: Boolean) : JsonPath

data class IntValue(val value: Long) : JsonPath

data class StringValue(val value: String) : JsonPath

data object NullValue : JsonPath

/** A step already matched to a field of a known object type; internal to typing, never printed. */
data class AccessedField(val field: CompiledField) : JsonPath

/** `$."name"`: the property [name] of the value. */
fun singlePropertyJson(name: String): MainRoot = MainRoot(Access(OneProperty(name, isString = true), null))
