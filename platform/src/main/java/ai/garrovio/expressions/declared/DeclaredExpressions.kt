package ai.garrovio.expressions.declared

import ai.garrovio.expressions.functions.primitive.RowNumFunction
import ai.garrovio.expressions.graph.values.PrimitiveValue
import ai.garrovio.expressions.language.main.BinaryOperation
import ai.garrovio.expressions.language.main.Empty
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.GarrovioExpression
import ai.garrovio.expressions.language.main.QualifiedReferenceName
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.expressions.language.main.UnaryOperation
import ai.garrovio.expressions.parser.ExpressionParseException
import ai.garrovio.expressions.parser.ExpressionParser
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.expressions.primitive.PrimitiveValueExpression
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.types.graph.expression.BooleanConstants
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.JsonPathParseException
import ai.garrovio.types.serialization.jsonpath.JsonPathParser
import ai.garrovio.types.serialization.jsonpath.MainRoot
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

/** An expression of a node (a filter, a new column's formula ...): its text, its typed tree when valid, and its errors. */
data class DeclaredValueExpression(
    val expression: String,
    val parsedExpression: TypedGarrovioExpression?,
    val errors: List<String> = emptyList(),
) {
    /** True when the expression numbers rows (`RowNum()`), which its query must then provide. */
    val hasRowNum: Boolean get() = parsedExpression?.expression?.let(::callsRowNum) == true

    companion object {
        fun compile(expression: String, context: ResolveContext): DeclaredValueExpression {
            val resolved = context.compileExpression(expression)
            return DeclaredValueExpression(expression, resolved.expression.takeIf { resolved.errors.isEmpty() }, resolved.errors)
        }

        private fun callsRowNum(expression: GarrovioExpression): Boolean = when (expression) {
            is FunctionInvocation -> expression.functionName == RowNumFunction.name || expression.argumentExpressions.any(::callsRowNum)
            is BinaryOperation -> callsRowNum(expression.left) || callsRowNum(expression.right)
            is UnaryOperation -> callsRowNum(expression.operand)
            is QualifiedReferenceName -> callsRowNum(expression.qualifier)
            else -> false
        }
    }
}

/** A reference to one column of a node's input, written as its name (quoted when needed). */
data class DeclaredColumnReferenceExpression(
    val expression: String,
    val parsedExpression: TypedGarrovioExpression?,
    val errors: List<String> = emptyList(),
) {
    /** The name of the column referred to. */
    val name: String get() = (parsedExpression?.expression as? ReferenceName)?.name ?: expression

    companion object {
        fun compile(expression: String, context: ResolveContext): DeclaredColumnReferenceExpression {
            val parsed = try {
                ExpressionParser.parse(expression)
            } catch (e: ExpressionParseException) {
                return DeclaredColumnReferenceExpression(expression, null, listOf(e.message ?: "Syntax error"))
            }
            if (parsed == Empty) return DeclaredColumnReferenceExpression(expression, null)
            if (parsed !is ReferenceName) {
                return DeclaredColumnReferenceExpression(expression, null, listOf("'$expression' is not a column"))
            }
            val resolved = context.resolve(parsed)
            return DeclaredColumnReferenceExpression(expression, resolved.expression.takeIf { resolved.errors.isEmpty() }, resolved.errors)
        }
    }
}

/** A JSON path of a node (the fields an API answer is unnested into ...): its text, its tree when valid, its error. */
data class DeclaredJsonPathExpression(
    val expression: String,
    val parsedExpression: JsonPath?,
    val errors: List<String> = emptyList(),
) {
    /** True when the path can give several values, read as a JSON array. */
    val constructsArray: Boolean get() = JsonPathExpressionUtils.constructsArray(parsedExpression)

    companion object {
        /** `$`: the whole value. */
        val root = DeclaredJsonPathExpression("$", MainRoot.empty)

        fun compile(expression: String): DeclaredJsonPathExpression = try {
            DeclaredJsonPathExpression(expression, JsonPathParser.parse(expression))
        } catch (e: JsonPathParseException) {
            DeclaredJsonPathExpression(expression, null, listOf(e.message ?: "Invalid JSON path"))
        }
    }
}

/** A constant of a node given as text, read as [type]. */
data class DeclaredPrimitiveValueExpression(val expression: PrimitiveValueExpression, val type: FieldType) {
    val value: PrimitiveValue get() = parsePrimitiveValueOrNull(expression, type)

    companion object {
        private val dateFormats = listOf("yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "dd.MM.yyyy", "MM/dd/yyyy")
            .map(DateTimeFormatter::ofPattern)
        private val timeFormat = DateTimeFormatterBuilder().appendPattern("H:mm")
            .optionalStart().appendPattern(":ss").optionalEnd()
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter()

        /**
         * The value of [type] written [expression]; the value is null when the text is empty or not one.
         * Objects and arrays are kept as text; a semantic type is read as its primitive.
         */
        fun parsePrimitiveValueOrNull(expression: PrimitiveValueExpression, type: FieldType): PrimitiveValue {
            val primitive = when (type) {
                is PrimitiveType -> type
                is SemanticType -> type.underlyingPrimitive
                else -> PrimitiveType.String
            }
            val text = expression.value.trim()
            if (text.isEmpty() && primitive != PrimitiveType.String) return PrimitiveValue(primitive, null)
            val value: Any? = when (primitive) {
                PrimitiveType.String -> expression.value
                PrimitiveType.Boolean -> BooleanConstants.parseBooleanOrNull(text)
                PrimitiveType.Integer -> text.replace(" ", "").toLongOrNull()
                    ?: text.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toLong()
                PrimitiveType.Float -> text.replace(" ", "").replace(',', '.').toDoubleOrNull()
                PrimitiveType.Date -> parseDate(text)
                PrimitiveType.Time -> parseTime(text)
                PrimitiveType.DateTime -> parseDateTime(text)
            }
            return PrimitiveValue(primitive, value)
        }

        private fun parseDate(text: String): LocalDate? =
            dateFormats.firstNotNullOfOrNull { runCatching { LocalDate.parse(text, it) }.getOrNull() }
                ?: parseDateTime(text)?.toLocalDate()

        private fun parseTime(text: String): LocalTime? = runCatching { LocalTime.parse(text, timeFormat) }.getOrNull()

        private fun parseDateTime(text: String): LocalDateTime? {
            val normalized = text.replace('T', ' ').removeSuffix("Z")
            val datePart = normalized.substringBefore(' ')
            val timePart = normalized.substringAfter(' ', "")
            val date = dateFormats.firstNotNullOfOrNull { runCatching { LocalDate.parse(datePart, it) }.getOrNull() } ?: return null
            if (timePart.isEmpty()) return date.atStartOfDay()
            return parseTime(timePart)?.let(date::atTime)
        }
    }
}
