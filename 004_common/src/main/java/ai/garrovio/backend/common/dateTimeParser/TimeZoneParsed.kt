/*
 * Pairs an integer length with a boolean success flag as one immutable value.
 */
package ai.garrovio.backend.common.dateTimeParser

data class TimeZoneParsed(
    val length:Int,
    val ok:Boolean
)
