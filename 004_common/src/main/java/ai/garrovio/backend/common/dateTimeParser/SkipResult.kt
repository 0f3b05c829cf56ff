package ai.garrovio.backend.common.dateTimeParser

/**
 * Holds the value left after a skip, an optional character, and a success flag.
 */
internal data class SkipResult(
    val newValue: String,
    val newStarValue: Char?,
    val ok: Boolean,
)
