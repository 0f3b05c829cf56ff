package ai.garrovio.core.graph.introspection.tools

import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator

/** Reads numbers and empty values the way users write them in files: `1 230,5`, `(23)`, `$12`. */
object FormattingUtils {
    /** Characters dropped from a number before it is read: spaces, thousands marks and currency signs. */
    val alwaysIgnoredCharacters: List<Char> = listOf(' ', '\u00A0', '\'', '$', '€', '£', '¥')

    /** Whether a cell holds a value: not empty and not the word `null`. */
    fun isNotGarrovioNull(value: String?): Boolean =
        value != null && value.isNotBlank() && !value.trim().equals("null", ignoreCase = true)

    fun toGarrovioDoubleOrNull(value: String?, decimalSeparator: DecimalSeparator): Double? =
        normalize(value, decimalSeparator)?.toDoubleOrNull()

    /**
     * A fraction is truncated: "12,7" with COMMA gives 12.
     */
    fun toGarrovioLongOrNull(value: String?, decimalSeparator: DecimalSeparator): Long? =
        normalize(value, decimalSeparator)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }

    /**
     * Values outside the Int range give null instead of wrapping around.
     */
    fun toGarrovioIntOrNull(value: String?, decimalSeparator: DecimalSeparator): Int? =
        toGarrovioLongOrNull(value, decimalSeparator)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

    /** The number in plain form (`-1230.5`), or null when the cell is empty. */
    private fun normalize(value: String?, decimalSeparator: DecimalSeparator): String? {
        if (!isNotGarrovioNull(value)) return null
        // The thousands mark is whichever of period and comma is not the decimal separator. With
        // COMMA, "1.230,5" becomes "1230,5" and then "1230.5".
        val thousands = if (decimalSeparator == DecimalSeparator.COMMA) '.' else ','
        // value is not null here, because null and blank values returned above.
        var text = value!!.filterNot { it in alwaysIgnoredCharacters || it == thousands }
            .replace(decimalSeparator.symbol, '.')
        // accounting form: (23) is -23
        if (text.startsWith("(") && text.endsWith(")")) text = "-" + text.substring(1, text.length - 1)
        // "12." reads as 12. Text made only of ignored characters, such as "$", gives null.
        return text.removeSuffix(".").ifEmpty { null }
    }
}
