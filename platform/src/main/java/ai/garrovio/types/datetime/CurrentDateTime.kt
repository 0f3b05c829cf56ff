package ai.garrovio.types.datetime

/** The moment a flow's `Now()` and `Today()` stand for, in milliseconds since the epoch (UTC). */
data class CurrentDateTime(val dateTimeAsLong: Long)
