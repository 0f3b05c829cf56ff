/*
 * Declares the To* conversion functions and ArrayToJson. They share value, a default argument that
 * defaults to Null, and a decimal separator that defaults to "period". The date-time conversions
 * build their arguments with parsing, using the template constants from the datetime package.
 * ToArray, ToObject and ArrayToJson compute their result type from the value's type, and the rest
 * declare a fixed one.
 */
package ai.garrovio.expressions.functions.convert

import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTypes.any
import ai.garrovio.expressions.functions.FunctionTypes.arg
import ai.garrovio.expressions.functions.FunctionTypes.array
import ai.garrovio.expressions.functions.FunctionTypes.string
import ai.garrovio.expressions.functions.datetime.DEFAULT_DATE_TEMPLATE
import ai.garrovio.expressions.functions.datetime.DEFAULT_DATE_TIME_TEMPLATE
import ai.garrovio.expressions.functions.datetime.DEFAULT_TIME_TEMPLATE
import ai.garrovio.expressions.language.main.Null
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField

private val value = arg("value", any)
private val default = arg("default", any, default = Null)
/**
 * Shared by ToDecimal and ToInteger, which take the same three arguments.
 */
private val decimalSeparator = arg("decimalSeparator", string, default = StringConst("period"))

/**
 * This mirrors parsingArguments in the datetime package, but the first argument is value of any
 * type rather than text, and default is appended last, giving ToDate(value, template, timeZone,
 * default). The template's type set holds only the given enum, while its default is a string
 * constant.
 */
private fun parsing(template: EnumType, defaultTemplate: String): List<FunctionArgument> = listOf(
    value,
    arg("template", setOf(template), default = StringConst(defaultTemplate)),
    arg("timeZone", string, default = StringConst("")),
    default,
)

/** `ToArray(value, default)`: an array as it is, a JSON text parsed, any other value in an array of one. */
object ToArrayFunction : FunctionDeclaration("ToArray", listOf(value, default), ArrayType.nullArray) {
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        when (val type = argumentTypes.firstOrNull()) {
            is ArrayType -> type
            // String is matched before the FieldType branch, so a text, or a call with no argument
            // types, gives nullArray rather than a typed array. Another column type, such as
            // Integer, gives ArrayType(Integer).
            PrimitiveType.String, null -> ArrayType.nullArray
            is FieldType -> ArrayType(type)
            else -> ArrayType.nullArray
        }
}

object ToBooleanFunction : FunctionDeclaration("ToBoolean", listOf(value, default), PrimitiveType.Boolean)

object ToDateFunction : FunctionDeclaration(
    "ToDate", parsing(EnumType.DateFormatTemplateOption, DEFAULT_DATE_TEMPLATE), PrimitiveType.Date
)

object ToDateTimeFunction : FunctionDeclaration(
    "ToDateTime", parsing(EnumType.DateTimeFormatTemplateOption, DEFAULT_DATE_TIME_TEMPLATE), PrimitiveType.DateTime
)

object ToTimeFunction : FunctionDeclaration(
    "ToTime", parsing(EnumType.TimeFormatTemplateOption, DEFAULT_TIME_TEMPLATE), PrimitiveType.Time
)

/** `ToDecimal(value, decimalSeparator, default)`; the separator is `period` or `comma`. */
object ToDecimalFunction : FunctionDeclaration("ToDecimal", listOf(value, decimalSeparator, default), PrimitiveType.Float)

object ToIntegerFunction : FunctionDeclaration("ToInteger", listOf(value, decimalSeparator, default), PrimitiveType.Integer)

/** `ToObject(value, default)`: an object as it is, a JSON text parsed, a column as `{name: value}`. */
object ToObjectFunction : FunctionDeclaration("ToObject", listOf(value, default), ObjectType.empty) {
    /**
     * A value already typed as an object keeps its fields, and anything else gives
     * ObjectType.empty.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        argumentTypes.firstOrNull() as? ObjectType ?: ObjectType.empty

    /** The type of the object made of the column [field]. */
    fun inferReturnTypeByField(field: CompiledField): ExpressionType = when (val type = field.type) {
        is ObjectType -> type
        // A String column gives ObjectType.empty. Any other non-object column, such as an Integer
        // column age, gives an ObjectType holding just that one field.
        PrimitiveType.String -> ObjectType.empty
        else -> ObjectType(listOf(field))
    }
}

/** `ToString(value, format, default)`: a date written with a format, a float with `comma` as separator. */
object ToStringFunction : FunctionDeclaration(
    "ToString",
    listOf(
        value,
        arg(
            "format",
            setOf(PrimitiveType.String, EnumType.DateFormatOption, EnumType.TimeFormatOption, EnumType.DateTimeFormatOption),
            default = Null,
        ),
        default,
    ),
    PrimitiveType.String
)

/** `ArrayToJson(array)`: a database array as a JSON array. */
object ArrayToJsonFunction : FunctionDeclaration("ArrayToJson", listOf(arg("array", array)), ArrayType.nullArray) {
    /**
     * An array type passes through unchanged, and any other first type gives nullArray.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        argumentTypes.firstOrNull() as? ArrayType ?: ArrayType.nullArray
}
