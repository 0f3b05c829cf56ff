package ai.garrovio.expressions.type.utils

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.field.CompiledField

object ExpressionTypeUtils {

    private fun ExpressionType.primitiveOrSelf(): ExpressionType = if (this is SemanticType) underlyingPrimitive else this

    /** True when a value of [from] is kept as it is in a column of [to] (a number in a float column ...). */
    fun isStrictlyConvertibleTo(from: ExpressionType, to: FieldType): Boolean {
        val source = from.primitiveOrSelf()
        val target = to.primitiveOrSelf()
        return when {
            source == NoType || source == target -> true
            source is ArrayType && target is ArrayType ->
                target.elementType == null || source.elementType == null ||
                    isStrictlyConvertibleTo(source.elementType, target.elementType)
            source is ObjectType && target is ObjectType -> true
            source == PrimitiveType.Integer && target == PrimitiveType.Float -> true
            source == PrimitiveType.Date && target == PrimitiveType.DateTime -> true
            else -> false
        }
    }

    /** True when an argument of [type] is accepted where [expected] is declared. */
    fun isAssignableTo(type: ExpressionType, expected: ExpressionType): Boolean = when {
        type == NoType -> true
        expected is EnumType -> type is EnumType && type == expected || type.primitiveOrSelf() == PrimitiveType.String
        expected is ArrayType -> type is ArrayType
        expected is ObjectType -> type is ObjectType
        type is FieldType && expected is FieldType -> isStrictlyConvertibleTo(type, expected)
        else -> type == expected
    }

    /**
     * The narrowest type holding values of both [first] and [second]: a float for an integer and a
     * float, a date-time for a date and a date-time, merged fields for two objects; null when none is.
     */
    fun calculateCommonType(first: FieldType, second: FieldType?): FieldType? {
        if (second == null) return null
        if (first == second) return first
        val a = first.primitiveOrSelf() as FieldType
        val b = second.primitiveOrSelf() as FieldType
        return when {
            a == b -> a
            a is ArrayType && b is ArrayType -> ArrayType(
                if (a.elementType == null || b.elementType == null) null
                else calculateCommonType(a.elementType, b.elementType)
            )
            a is ObjectType && b is ObjectType -> ObjectType(mergeFields(a.fields, b.fields))
            isStrictlyConvertibleTo(a, b) -> b
            isStrictlyConvertibleTo(b, a) -> a
            else -> null
        }
    }

    private fun mergeFields(first: List<CompiledField>, second: List<CompiledField>): List<CompiledField> {
        val byName = LinkedHashMap<String, CompiledField>()
        (first + second).forEach { field ->
            val known = byName[field.name]
            byName[field.name] = if (known == null) field
            else known.copy(type = calculateCommonType(known.type, field.type) ?: PrimitiveType.String)
        }
        return byName.values.toList()
    }

    /** The common type of values of [types], unknown ones left out; text when they have none. */
    fun calculateCommonType(types: List<ExpressionType>): ExpressionType {
        val known = types.filter { it != NoType }
        if (known.isEmpty()) return NoType
        return known.drop(1).fold(known.first()) { acc, type ->
            if (acc is FieldType && type is FieldType) calculateCommonType(acc, type) ?: PrimitiveType.String
            else if (acc == type) acc else PrimitiveType.String
        }
    }

    /** The type of `If(condition, first, second)`: the common type of its two branches. */
    fun calculateIfResultType(first: ExpressionType, second: ExpressionType): ExpressionType =
        calculateCommonType(listOf(first, second)).let { if (it == NoType) PrimitiveType.default else it }
}
