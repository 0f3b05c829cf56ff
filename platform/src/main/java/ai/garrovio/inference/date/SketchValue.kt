package ai.garrovio.inference.date

import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator
import ai.garrovio.core.graph.introspection.tools.FormattingUtils
import ai.garrovio.types.graph.expression.BooleanConstants
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import java.time.temporal.TemporalQuery

/**
 * The value [rawValue] of a file's field of [type] read with [format] (a decimal separator or a date pattern),
 * as a preview shows it: numbers and booleans as such, dates and times in ISO form; the raw text when it does
 * not read as the type, null for an empty cell.
 */
fun sketchValue(type: FieldType, rawValue: String?, format: String): Any? {
    if (!FormattingUtils.isNotGarrovioNull(rawValue)) return null
    val value = rawValue!!
    val actualFormat = format.ifBlank { type.formatOrDefault() }
    return when (if (type is SemanticType) type.underlyingPrimitive else type) {
        PrimitiveType.Integer -> FormattingUtils.toGarrovioLongOrNull(value, separator(actualFormat))
        PrimitiveType.Float -> FormattingUtils.toGarrovioDoubleOrNull(value, separator(actualFormat))
        PrimitiveType.Boolean -> BooleanConstants.parseBooleanOrNull(value)
        PrimitiveType.Date -> parse(value, actualFormat, LocalDate::from)
        PrimitiveType.DateTime -> parse(value, actualFormat, LocalDateTime::from)
        PrimitiveType.Time -> parse(value, actualFormat, LocalTime::from)
        else -> value
    } ?: value
}

private fun separator(format: String): DecimalSeparator =
    DecimalSeparator.entries.firstOrNull { it.name == format } ?: DecimalSeparator.PERIOD

/** [value] read with the date pattern [format] (`*` standing for any of `-`, `/`, `.`), in ISO form. */
private fun parse(value: String, format: String, query: (TemporalAccessor) -> Any): String? = runCatching {
    val pattern = format.replace("*", "[-][/][.]")
    DateTimeFormatter.ofPattern(pattern).parse(value.trim(), TemporalQuery { query(it) }).toString()
}.getOrNull()
