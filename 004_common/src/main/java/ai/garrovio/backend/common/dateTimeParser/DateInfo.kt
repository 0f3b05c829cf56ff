/*
 * Internal immutable holder for a date's year, Month and day, plus a separate yday value.
 */
package ai.garrovio.backend.common.dateTimeParser

internal data class DateInfo(
    val year: Int,
    val month: Month,
    val day: Int,
    val yday: Int,
)
