/*
 * Reads free text as a boolean by matching its trimmed, lower-cased form against fixed true and
 * false word lists.
 */
package ai.garrovio.types.graph.expression

/** The texts read as booleans, in lower case. */
object BooleanConstants {
    val trueValues: List<String> = listOf("true", "t", "yes", "y", "1")
    val falseValues: List<String> = listOf("false", "f", "no", "n", "0")

    fun parseBooleanOrNull(value: String?): Boolean? {
        val text = value?.trim()?.lowercase() ?: return null
        // Text in neither list, such as "maybe" or a blank, gives null rather than false.
        return when (text) {
            in trueValues -> true
            in falseValues -> false
            else -> null
        }
    }
}
