/*
 * Holds a leading fraction's digits as a Long, its scale, and the unparsed rest of the input.
 */
package ai.garrovio.backend.common.dateTimeParser

internal data class ParsedLeadingFraction(
    val x: Long,
    val scale: Double,
    val rem: String,
)
